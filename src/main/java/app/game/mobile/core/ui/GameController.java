package app.game.mobile.core.ui;

/**
 * Receives the progress of a handler's asset loading.
 */
public interface GameController {
	void showLoadProgress(int percent);
}

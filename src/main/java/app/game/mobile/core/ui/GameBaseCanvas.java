package app.game.mobile.core.ui;

import com.siemens.mp.game.Melody;

import javax.microedition.lcdui.Canvas;

/**
 * The canvas that runs a game for its MIDlet, the controller.
 */
public abstract class GameBaseCanvas extends Canvas {

	protected GameCanvas controller;

	protected GameBaseCanvas(GameCanvas controller) {
		this.controller = controller;
	}

	/**
	 * Loads the game's assets, reporting progress to the given controller, and hands the canvas
	 * back through controller.onLoadComplete when done.
	 */
	public abstract void loadAssets(GameController progress);

	public abstract void start();

	public abstract void stop();

	protected void playMelody(Melody melody) {
		melody.play();
	}

	/**
	 * Plays one short tone, in the tones of MelodyFactory.
	 */
	protected void playTone(int tone) {
		MelodyFactory.create(new int[][] {{tone, 5}}, 180).play();
	}
}

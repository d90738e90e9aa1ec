package app.game.level;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CreditCounter in MicroEmulator's Headless host, as a phone does, and presses its keys.
 */
class Phone {

	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;

	CreditCounter midlet;
	LevelCanvas game;

	/** Starts the MIDlet and waits until level 0 runs. */
	Phone() {
		MIDlet old = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--quiet", CreditCounter.class.getName()});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() instanceof CreditCounter);
		midlet = (CreditCounter) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> display().getCurrent() instanceof LevelCanvas);
		game = (LevelCanvas) display().getCurrent();
		waitFor(() -> game.levelIndex == 0 && game.loadProgress == 100 && game.frameTick > 2);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	void press(int key) {
		display().keyPressed(key);
	}

	void release(int key) {
		display().keyReleased(key);
	}

	/** Holds the key until the player leaves its cell, so that it walks exactly one cell. */
	void step(int key) {
		int x = game.playerX, y = game.playerY;
		press(key);
		waitFor(() -> game.playerX != x || game.playerY != y);
		release(key);
		waitFor(() -> game.moveDir == LevelCanvas.DIR_NONE);
	}

	/** Holds the key for ticks game ticks. */
	void hold(int key, int ticks) {
		press(key);
		waitTicks(ticks);
		release(key);
		waitTicks(2);
	}

	void waitTicks(int ticks) {
		int end = game.frameTick + ticks;
		waitFor(() -> game.frameTick >= end);
	}

	/** Stops the game thread, leaving the level as it stands for the test to drive. */
	void stopGame() throws InterruptedException {
		Thread thread = game.gameThread;
		game.stop();
		thread.join(5000);
	}

	interface Condition {
		boolean met();
	}

	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}

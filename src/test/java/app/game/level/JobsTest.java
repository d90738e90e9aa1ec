/*
 * Each test starts the game anew through Phone and plays it only by key presses, then checks
 * fields of the running LevelCanvas and the MIDlet while the game thread goes on. Positions are in
 * pixels of 16 to a cell, and map is indexed [row][col], so playerX 32 is column 2. The billing
 * stub's answer is a static flag, so a test that needs a credit grants it first, and close sets it
 * back for the next test.
 */
package app.game.level;

import static app.game.level.Phone.DOWN;
import static app.game.level.Phone.LEFT;
import static app.game.level.Phone.RIGHT;
import static app.game.level.Phone.UP;
import static app.game.level.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import billing.BillingService;

import com.siemens.mp.game.Frames;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each through the MIDlet as MicroEmulator starts it and its keys.
 */
public class JobsTest {

	Phone phone;

	@After
	public void close() throws InterruptedException {
		// The flag is static and would outlast this test otherwise.
		BillingService.setGranted(false);
		// Some tests end with the thread already stopped, by game over or by a closed game, and
		// need no stop.
		if (phone != null && phone.game.gameThread != null) {
			phone.stopGame();
		}
	}

	@Test
	public void startLoadsLevelZeroAndRunsTheGame() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		assertEquals(16, game.mapCols);
		assertEquals(12, game.mapRows);
		assertEquals(5, game.bonusCount);
		assertEquals(16, game.playerX);
		assertEquals(LevelCanvas.TILE_BAG_IN_DIRT, game.map[1][5]);
		assertTrue(game.gameThread.isAlive());
		int tick = game.frameTick;
		phone.waitTicks(5);
		assertTrue(game.frameTick > tick);
	}

	@Test
	public void keysMoveThePlayerAndDigButWallsBlock() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		// The player starts in cell (1, 1); twenty ticks against the walls on the left and above
		// leave it there.
		phone.hold(LEFT, 20);
		phone.hold(UP, 20);
		assertEquals(16, game.playerX);
		assertEquals(16, game.playerY);
		// The game-action key code for DOWN moves the player as the number key 8 does.
		phone.step(game.getKeyCode(Canvas.DOWN));
		assertEquals(32, game.playerY);
		phone.step(RIGHT);
		assertEquals(32, game.playerX);
		assertEquals(LevelCanvas.TILE_PLAYER, game.map[2][2]);
		// Both cells the player walked through were dug and left empty.
		assertEquals(LevelCanvas.TILE_EMPTY, game.map[2][1]);
		assertEquals(LevelCanvas.TILE_EMPTY, game.map[1][1]);
	}

	@Test
	public void theLastBonusClearsTheLevelAndLoadsTheNext() {
		// Advancing to the next level needs a granted credit; without one the game ends there, as
		// aRefusedCreditEndsTheGameAtTheSecondLevel shows.
		BillingService.setGranted(true);
		phone = new Phone();
		LevelCanvas game = phone.game;
		phone.step(RIGHT);
		phone.step(RIGHT);
		// Two steps right reach one bonus: the count drops from 5 to 4 and it scores 50.
		assertEquals(50, game.score);
		assertEquals(4, game.bonusCount);
		// This makes the next bonus the last of the level.
		game.bonusCount = 1;
		phone.step(DOWN);
		waitFor(() -> game.levelIndex == 1 && game.loadProgress == 100);
		assertEquals(100, game.score);
		assertEquals(6, game.bonusCount);
		assertEquals(7 * 16, game.playerX);
		assertFalse(game.gameOver);
	}

	@Test
	public void bagsArePushedAndFallAndBreakIntoGems() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		SpriteCell bag = game.bags[0];
		// Four steps take the player from column 1 to column 5 (x 80), pushing the bag from column
		// 5 on to column 6 (x 96).
		for (int step = 0; step < 4; step++) {
			phone.step(RIGHT);
		}
		assertEquals(80, game.playerX);
		waitFor(() -> bag.x == 96);
		assertEquals(LevelCanvas.TILE_BAG, game.map[1][6]);

		phone.step(DOWN);
		phone.step(DOWN);
		phone.step(RIGHT);
		phone.step(RIGHT);
		// At (7, 3) the player is blocked from moving up, and bags[1] starts wobbling (state 1).
		phone.hold(UP, 20);
		assertEquals(48, game.playerY);
		SpriteCell falling = game.bags[1];
		assertEquals(1, falling.state);
		int score = game.score;
		// Stepping aside lets the bag fall; it breaks into a gem (state 3) on row 5.
		phone.step(RIGHT);
		waitFor(() -> falling.state == 3);
		assertEquals(5 * 16, falling.y);
		assertEquals(LevelCanvas.TILE_GEM, game.map[5][7]);
		// Left, down and down bring the player onto the gem at (7, 5), worth 250.
		phone.step(LEFT);
		phone.step(DOWN);
		phone.step(DOWN);
		assertEquals(score + 250, game.score);
		waitFor(() -> game.bags[1] == null);
	}

	@Test
	public void aMonsterAppearsChasesAndKillsThePlayer() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		TileSprite monster = game.monsters[0];
		// Phase 0 is an active monster; waiting for it to leave column 4 means it has started
		// moving.
		waitFor(() -> monster.phase == 0 && monster.x != 4 * 16);
		while (game.playerY < 9 * 16 && !game.dying) {
			phone.step(DOWN);
		}
		waitFor(() -> game.dying);
		waitFor(() -> !game.dying);
		// One life is lost of three, the player goes back to (1, 1), and the monster waits in
		// phase 3.
		assertEquals(2, game.lives);
		assertEquals(16, game.playerX);
		assertEquals(16, game.playerY);
		assertEquals(3, monster.phase);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndAKeyClosesIt() throws InterruptedException {
		phone = new Phone();
		LevelCanvas game = phone.game;
		game.lives = 0;
		while (game.playerY < 9 * 16 && !game.dying) {
			phone.step(DOWN);
		}
		waitFor(() -> game.gameOver && game.gameOverImage != null);
		Thread thread = game.gameThread;
		// On the game-over screen, key 5 ends the game thread and the MIDlet is destroyed.
		phone.press(Canvas.KEY_NUM5);
		thread.join(5000);
		assertFalse(thread.isAlive());
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void aRefusedCreditEndsTheGameAtTheSecondLevel() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		game.bonusCount = 1;
		phone.step(RIGHT);
		phone.press(RIGHT);
		// Reaching the second level with the credit refused ends the game and stores no "cr"
		// setting, yet the thread keeps running.
		waitFor(() -> game.gameOver);
		assertEquals(1, game.levelIndex);
		assertNull(phone.midlet.readSetting("cr"));
		assertTrue(game.gameThread.isAlive());
	}

	@Test
	public void theStatusLineShowsLivesScoreAndBonuses() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		phone.step(RIGHT);
		phone.step(RIGHT);
		phone.waitTicks(2);
		int[] score = new int[5];
		for (int idx = 0; idx < 5; idx++) {
			score[idx] = Frames.of(game.scoreSprites[idx]);
		}
		// The score 50 shows as five digits, the bonus count 4 as two.
		assertArrayEquals(new int[] {0, 0, 0, 5, 0}, score);
		assertEquals(0, Frames.of(game.bonusSprites[0]));
		assertEquals(4, Frames.of(game.bonusSprites[1]));
		assertEquals(10, Frames.of(game.livesSprites[0]));
		assertEquals(3, Frames.of(game.livesSprites[1]));
	}

	@Test
	public void aLandingBagPlaysAToneAndAGemItsMelody() throws InterruptedException {
		phone = new Phone();
		LevelCanvas game = phone.game;
		int heard;
		// Notes keep coming while the start melody plays; this waits until 1.5 s pass with no new
		// note, then starts the count from zero.
		do {
			heard = Manager.notes.size();
			Thread.sleep(1500);
		} while (Manager.notes.size() != heard);
		Manager.notes.clear();
		phone.step(DOWN);
		phone.step(DOWN);
		for (int step = 0; step < 7; step++) {
			phone.step(RIGHT);
		}
		waitFor(() -> game.bags[1].state == 3);
		// A landing bag plays a single note, and the gem collected below adds the notes of
		// gemNotes.
		waitFor(() -> Manager.notes.size() == 1);
		phone.step(LEFT);
		phone.step(DOWN);
		phone.step(DOWN);
		waitFor(() -> Manager.notes.size() == 1 + LevelCanvas.gemNotes.length);
	}

	@Test
	public void publicCallsGiveTheScoreAndVersion() {
		phone = new Phone();
		phone.step(RIGHT);
		phone.step(RIGHT);
		assertEquals(50, phone.game.getScore());
		assertEquals("1.2", phone.midlet.getVersion());
	}

	@Test
	public void aBadLevelFileIsReportedAndTheGameGoesOn() {
		phone = new Phone();
		LevelCanvas game = phone.game;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// With a load requested from level 8, the game prints the error, keeps the old map's
			// size and goes on until level 10 is loaded.
			game.levelIndex = 8;
			game.loadRequested = true;
			waitFor(() -> game.levelIndex == 10 && game.loadProgress == 100);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("ERROR loading level"));
		assertEquals(16, game.mapCols);
		assertNotNull(game.gameThread);
		assertTrue(game.gameThread.isAlive());
	}
}

/*
 * Each test builds a state on level 0 by hand and calls one step of the game at a time, so tick
 * counts are exact. The game thread is stopped in start, so only the test moves the level.
 */
package app.game.level;

import static app.game.level.LevelCanvas.TILE_BAG;
import static app.game.level.LevelCanvas.TILE_EMPTY;
import static app.game.level.LevelCanvas.TILE_MONSTER;
import static app.game.level.LevelCanvas.TILE_PLAYER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import billing.BillingService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, driven through LevelCanvas's own methods on level 0 with the game
 * thread stopped.
 */
public class RulesTest {

	Phone phone;
	LevelCanvas game;

	@Before
	public void start() throws InterruptedException {
		phone = new Phone();
		game = phone.game;
		phone.stopGame();
	}

	@After
	public void refuse() {
		BillingService.setGranted(false);
	}

	/**
	 * Each tick must return true for the bag under test.
	 */
	void update(SpriteCell bag, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			assertTrue(game.updateBag(bag));
		}
	}

	TileSprite monsterAt(int col, int row) {
		// A new active monster reuses the first monster's sprite and is marked in the map at its
		// cell.
		TileSprite monster = new TileSprite(col * 16, row * 16, game.monsters[0].sprite);
		monster.phase = 0;
		game.setTile(col, row, TILE_MONSTER, false);
		return monster;
	}

	@Test
	public void aBagWobblesMoreThanTwentyTicksAndAShortFallLeavesItWhole() {
		SpriteCell bag = game.bags[2];
		game.setTile(11, 6, TILE_EMPTY, true);
		// With the cell below emptied, the bag still wobbles (state 1) after 21 ticks.
		update(bag, 21);
		assertEquals(1, bag.state);
		// One tick to start falling, four to fall one cell and one to land; a fall of one cell
		// leaves a whole bag on row 6.
		update(bag, 1 + 4 + 1);
		assertEquals(6 * 16, bag.y);
		assertEquals(TILE_BAG, game.map[6][11]);
		assertEquals(TILE_EMPTY, game.map[5][11]);
	}

	@Test
	public void aFallingBagCrushesMonstersForMoreEachAndKillsThePlayerAfterOneCell() {
		game.monsters = new TileSprite[] {monsterAt(7, 4), monsterAt(7, 5)};
		game.monsterCount = 2;
		game.setTile(7, 3, TILE_EMPTY, true);
		// The bag falls three cells through two monsters: 500 for the first and 1000 for the
		// second, both crushed (phase 2), with the kill count cleared on landing.
		update(game.bags[1], 22 + 3 * 4 + 1);
		assertEquals(500 + 1000, game.score);
		assertEquals(2, game.monsters[0].phase);
		assertEquals(2, game.monsters[1].phase);
		assertEquals(0, game.bags[1].kills);

		SpriteCell bag = game.bags[2];
		game.setTile(11, 6, TILE_EMPTY, true);
		game.setTile(11, 7, TILE_EMPTY, true);
		game.setTile(11, 8, TILE_PLAYER, true);
		game.playerX = 11 * 16;
		game.playerY = 8 * 16;
		// After two cells of fall the player below is still alive; one more tick kills it.
		update(bag, 22 + 2 * 4);
		assertFalse(game.dying);
		update(bag, 1);
		assertTrue(game.dying);
	}

	@Test
	public void aCrushedMonsterComesBackSoonerOnLaterLevels() {
		game.levelIndex = 3;
		TileSprite monster = monsterAt(7, 5);
		monster.phase = 2;
		// A crushed monster turns to phase 3 on the first update; at level 3 it reappears at the
		// spawn column on the 121st.
		game.updateMonster(monster);
		assertEquals(3, monster.phase);
		for (int tick = 1; tick < 120; tick++) {
			game.updateMonster(monster);
		}
		assertEquals(3, monster.phase);
		game.updateMonster(monster);
		assertEquals(0, monster.phase);
		assertEquals(game.spawnCol * 16, monster.x);
	}

	@Test
	public void creditsAreBoughtStoredAndUsedUp() {
		CreditCounter midlet = phone.midlet;
		BillingService.setGranted(true);
		// A granted request buys credits and uses one, leaving "9" stored.
		assertTrue(midlet.consumeCredit());
		assertEquals("9", midlet.readSetting("cr"));
		// A count of -1 makes consumeCredit read the stored value again.
		midlet.credits = -1;
		assertTrue(midlet.consumeCredit());
		assertEquals("8", midlet.readSetting("cr"));

		BillingService.setGranted(false);
		// A stored "0" and an unreadable "x" both lead to a new request, which the refused service
		// turns down.
		for (String stored : new String[] {"0", "x"}) {
			midlet.writeSetting("cr", stored, false);
			midlet.credits = -1;
			assertFalse(midlet.consumeCredit());
		}
		BillingService.setGranted(true);
		midlet.credits = -1;
		assertTrue(midlet.consumeCredit());
		assertEquals("9", midlet.readSetting("cr"));
	}

	@Test
	public void levelLinesEndAtCarriageReturnsOnly() throws IOException {
		// A "\r" ends a line and a "\n" is dropped wherever it stands, so "ov\ns" reads as "ovs",
		// and the end of the stream gives "".
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream("W #\r\nov\ns\r\n".getBytes()));
		assertEquals("W #", LevelCanvas.readLine(reader));
		assertEquals("ovs", LevelCanvas.readLine(reader));
		assertEquals("", LevelCanvas.readLine(reader));
	}
}

package app.game.level;

import static app.game.level.LevelCanvas.TILE_DIRT;
import static app.game.level.LevelCanvas.TILE_EMPTY;
import static app.game.level.LevelCanvas.TILE_GEM;
import static app.game.level.LevelCanvas.TILE_ITEM;
import static app.game.level.LevelCanvas.TILE_MONSTER_SPAWN;
import static app.game.level.LevelCanvas.TILE_PLAYER_START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import billing.BillingService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;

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

	void update(SpriteCell bag, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			assertTrue(game.updateBag(bag));
		}
	}

	TileSprite monsterAt(int col, int row) {
		TileSprite monster = new TileSprite(col * 16, row * 16, game.monsters[0].sprite);
		monster.phase = 0;
		game.setTile(col, row, TILE_MONSTER_SPAWN, false);
		return monster;
	}

	@Test
	public void aBagWobblesThenFallsAndBreaksAfterMoreThanTwoCells() {
		SpriteCell short_ = game.bags[2];
		game.setTile(11, 6, TILE_EMPTY, true);
		update(short_, 21);
		assertEquals(1, short_.frame);
		update(short_, 1 + 4 + 1);
		assertEquals(6 * 16, short_.y);
		assertEquals(TILE_ITEM, game.map[6][11]);
		assertEquals(TILE_EMPTY, game.map[5][11]);

		SpriteCell bag = game.bags[1];
		game.setTile(7, 3, TILE_PLAYER_START, true);
		update(bag, 40);
		assertEquals(1, bag.frame);
		game.setTile(7, 3, TILE_EMPTY, true);
		update(bag, 1 + 3 * 4 + 1);
		assertEquals(3, bag.frame);
		assertEquals(5 * 16, bag.y);
		assertEquals(TILE_GEM, game.map[5][7]);
	}

	@Test
	public void aFallingBagCrushesMonstersForMoreEachAndKillsThePlayerAfterOneCell() {
		game.monsters = new TileSprite[] {monsterAt(7, 4), monsterAt(7, 5)};
		game.monsterCount = 2;
		game.setTile(7, 3, TILE_EMPTY, true);
		update(game.bags[1], 22 + 3 * 4 + 1);
		assertEquals(500 + 1000, game.score);
		assertEquals(2, game.monsters[0].phase);
		assertEquals(2, game.monsters[1].phase);
		assertEquals(0, game.bags[1].width);

		SpriteCell bag = game.bags[2];
		game.setTile(11, 6, TILE_EMPTY, true);
		game.setTile(11, 7, TILE_EMPTY, true);
		game.setTile(11, 8, TILE_PLAYER_START, true);
		game.playerX = 11 * 16;
		game.playerY = 8 * 16;
		update(bag, 22 + 2 * 4);
		assertFalse(game.dying);
		update(bag, 1);
		assertTrue(game.dying);
	}

	@Test
	public void aMonsterKillsThePlayerItTouchesAndComesBackLaterOnLaterLevels() {
		game.setTile(2, 1, TILE_EMPTY, false);
		TileSprite monster = monsterAt(2, 1);
		for (int tick = 0; tick < 8 && !game.dying; tick++) {
			game.updateMonster(monster);
		}
		assertTrue(game.dying);

		game.levelIndex = 3;
		monster = monsterAt(7, 5);
		monster.phase = 2;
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
	public void aKilledPlayerRespawnsWithALifeLessUntilNoneAreLeft() {
		game.playerX = 5 * 16;
		game.killPlayer();
		game.respawnPlayer();
		assertEquals(2, game.lives);
		assertEquals(16, game.playerX);
		assertFalse(game.dying);
		assertEquals(3, game.monsters[0].phase);
		assertEquals(50, game.monsters[0].lastStep);
		assertFalse(game.gameOver);

		game.lives = 0;
		game.killPlayer();
		game.respawnPlayer();
		assertTrue(game.gameOver);
	}

	@Test
	public void creditsAreBoughtStoredAndUsedUp() {
		CreditCounter midlet = phone.midlet;
		assertFalse(midlet.consumeCredit());
		assertEquals(-1, midlet.credits);
		assertNull(midlet.readSetting("cr"));

		BillingService.setGranted(true);
		assertTrue(midlet.consumeCredit());
		assertEquals("9", midlet.readSetting("cr"));
		midlet.credits = -1;
		assertTrue(midlet.consumeCredit());
		assertEquals("8", midlet.readSetting("cr"));

		BillingService.setGranted(false);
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
		InputStreamReader reader = new InputStreamReader(new StringBufferInputStream("W #\r\nov\ns\r\n"));
		assertEquals("W #", LevelCanvas.readLine(reader));
		assertEquals("ovs", LevelCanvas.readLine(reader));
		assertEquals("", LevelCanvas.readLine(reader));
	}
}

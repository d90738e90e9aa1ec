/*
 * Runs a grid-based dig-and-collect game on a Siemens graphics canvas, with its own thread ticking
 * every 5 ms. loadAssets builds the sprites and background once and resets the score, then start
 * launches run, which loads a level whenever loadRequested is set and then advances the player,
 * monsters and bags each tick. All three share the byte map, whose tile codes are tested by bit to
 * decide who may enter a cell, and setTile keeps that map and the 2x2 background cells in step.
 * Key events only set pendingDir, which run reads when the player is aligned to a cell.
 */
package app.game.level;

import app.game.mobile.core.ui.GameBaseCanvas;
import app.game.mobile.core.ui.GameCanvas;
import app.game.mobile.core.ui.GameController;
import app.game.mobile.core.ui.MelodyFactory;
import app.game.mobile.core.ResourceUtil;

import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.TiledBackground;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level game canvas with custom rendering and key event processing.
 * <p>
 * Uses its own "game loop" thread. A new level is loaded when all bonuses
 * are collected, and the game ends when the player runs out of lives.
 */
public class LevelCanvas extends GameBaseCanvas implements Runnable {

	/**
	 * Each character's index here selects the entry at the same index of tileCodeTable when a
	 * level file is parsed.
	 */
	static final String tileChars = " #Wovsn";
	static final int tileSize = 16;

	static final int bagSize = 32;

	static final int levelCapacity = 64;

	static final int waitTicks = 128;

	/**
	 * The tile codes are tested by bit: 0x10 lets the player enter, 0x40 lets a monster enter, a
	 * clear 0x20 lets a bag fall into the cell, and 0x80 marks cells that drawTile edges against.
	 */
	static final byte TILE_EMPTY = 0x50;
	static final byte TILE_DIRT = -0x4f;
	static final byte TILE_SOLID = -0x5e;
	static final byte TILE_BAG = 0x23;
	static final byte TILE_BAG_IN_DIRT = -0x5c;
	static final byte TILE_GEM = 0x55;
	static final byte TILE_BONUS = -0x4a;
	static final byte TILE_PLAYER = 0x67;
	static final byte TILE_MONSTER = 0x38;

	static final byte[] tileCodeTable = new byte[] {
		TILE_EMPTY, TILE_DIRT, TILE_SOLID, TILE_BAG,
		TILE_BONUS, TILE_PLAYER, TILE_MONSTER
	};

	static final int initialLives = 10;

	static final int STATE_IDLE = 0;
	static final int STATE_ACTIVE = 1;

	int loadStage = STATE_IDLE;

	static final int CELL_SIZE = 16;
	static final int SPRITE_SIZE = 16;
	static final int CELL_PIXELS = 4;

	static final int MAP_MAX_COLS = 36;
	static final int MAP_MAX_ROWS = 22;

	/**
	 * Indexed as map[row][col], and also used as occupancy: player, monster and bag positions are
	 * written into it.
	 */
	byte map[][];

	/**
	 * Scratch value holding the last map cell read by run or updateMonster.
	 */
	int cellValue;

	static final int DIR_UP = 0;
	static final int DIR_RIGHT = 1;
	static final int DIR_DOWN = 2;
	static final int DIR_LEFT = 3;

	static final int DIR_NONE = 4;

	/**
	 * Per-direction cell steps, indexed by DIR_*; the DIR_NONE entry is a zero step.
	 */
	static final int stepX[] = {0, 1, 0, -1, 0};
	static final int stepY[] = {-1, 0, 1, 0, 0};

	/**
	 * Sprite frames per facing direction; the four columns are cycled while walking and column 1
	 * is shown when standing.
	 */
	static final int frameTable[][] = {
		{6,7,8,7}, {0,1,2,1}, {6,7,8,7}, {3,4,5,4}, {1,1,1,1}
	};

	static final int monsterDelayTicks = 50;

	static final int GEM_SCORE = 250;
	static final int MONSTER_SCORE = 500;
	static final int scoreStep = 10;

	static final int enemyPauseTicks = 20;

	int levelIndex;

	boolean active = true;

	boolean gameOver;

	int bonusCount;

	int score;

	int lives;

	int mapCols, mapRows;

	int screenWidth, screenHeight;

	int playerX, playerY;

	Display display;

	TileSprite monsters[];

	int monsterCount;

	int facing;

	Thread gameThread;

	Image backBuffer;

	byte tilesPixels[];
	byte tileIndexes[];
	/**
	 * Raw pixel and mask data kept so per-level bag and monster sprites can be created in
	 * loadLevel.
	 */
	byte goldbagPixels[], goldbagMask[];
	byte monsterPixels[], monsterMask[];
	byte digitPixels[], digitMask[];
	byte tileCells[];

	GraphicObjectManager objectManager;

	TiledBackground background;
	Sprite player;
	Sprite scoreSprites[];
	Sprite livesSprites[];
	Sprite bonusSprites[];

	SpriteCell bags[];
	int bagCount;

	Melody melodyWarning;
	Melody melodyBonus;
	Melody melodyGem;
	Melody melodyDeath;
	Melody melodyMonsterKill;
	Melody melodyLevelClear;
	Melody melodyGameOver;

	boolean dying;

	boolean pendingReset;

	int cameraX;
	int cameraY;

	/**
	 * The tile restored to the player's old cell when the player steps off it.
	 */
	byte cellUnderPlayer = TILE_EMPTY;

	int playerStartCol;
	int playerStartRow;
	int spawnCol;
	int spawnRow;

	int frameTick;

	int moveDir;

	/**
	 * Direction requested by the keys, applied only when the player sits exactly on a cell.
	 */
	int pendingDir;

	int lastKeyTick;

	int loadProgress;

	/**
	 * After a level load, the first aligned tick with a direction only sets this flag and does not
	 * move the player.
	 */
	boolean firstStepDone;

	boolean loadRequested;

	Image gameOverImage;

	LevelCanvas(GameCanvas controller) {
		super(controller);
		display = Display.getDisplay(controller);

		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void stop() {
		gameThread = null;
	}

	public int getScore() {
		return score;
	}

	public void loadMelodies() {
		melodyBonus = MelodyFactory.create(bonusNotes, 180);
		melodyGem = MelodyFactory.create(gemNotes, 180);
		melodyDeath = MelodyFactory.create(deathNotes, 180);
		melodyMonsterKill = MelodyFactory.create(killNotes, 180);
		melodyGameOver = MelodyFactory.create(gameOverNotes, 180);
		melodyLevelClear = MelodyFactory.create(levelClearNotes, 180);
	}

	static final int[][] bonusNotes = new int[][] {{38,5}, {43,5}, {46,5}, {47,5}};
	static final int[][] gemNotes = new int[][] {{24,5}, {26,5}, {28,5}, {29,5}, {31,5}, {33,5}, {35,5}, {36,5}};
	static final int[][] deathNotes = new int[][] {{16,4}, {15,4}, {14,4}, {13,4}, {12,3}};
	static final int[][] killNotes = new int[][] {{12,6}, {16,6}, {15,6}, {20,6}, {18,6}, {21,6}};
	static final int[][] gameOverNotes = new int[][] {{19,3},{22,3},{26,3},{18,3},{22,3},{26,3},{17,3},{22,3},{26,3},{16,1},{17,5},{18,5},{19,4}};
	static final int[][] levelClearNotes = new int[][] {{28,3},{29,3},{58,3},{31,3},{34,6},{35,6},{36,1}};

	static final int titleFrames[] = {11, 12, 13, 12, 11};

	/**
	 * The block guarded by objectManager == null builds the sprites and buffers only on the first
	 * call; everything after it resets a new game on every call. The final loadRequested = true
	 * makes run load the first level, because levelIndex starts at -1 and run increments it before
	 * loadLevel.
	 */
	public void loadAssets(GameController progress) {
		try {
			controller.show(LevelCanvas.this);

			if (objectManager == null) {
				objectManager = new GraphicObjectManager();

				// 72 x 44 background cells give each of the 36 x 22 map cells a 2x2 block of
				// cells.
				tileCells = new byte[72 * 44];
				map = new byte[MAP_MAX_COLS][MAP_MAX_COLS];

				tilesPixels = ResourceUtil.load(this, "/img/tiles.raw", 144 * 3);
				if (progress != null) {
					progress.showLoadProgress(10);
				}
				tileIndexes = new byte[tilesPixels.length];
				// Every tile index starts at -1 before the TiledBackground is built from it.
				for (int idx = 0; idx < tileIndexes.length; idx++) {
					tileIndexes[idx] = -1;
				}
				background = new TiledBackground(tilesPixels, tileIndexes, tileCells, 72, 44);

				byte[] playerPixels = ResourceUtil.load(this, "/img/player.raw", 10 * 32);
				if (progress != null) {
					progress.showLoadProgress(15);
				}
				byte[] playerMask = ResourceUtil.load(this, "/img/player_mask.raw", 10 * 32);
				if (progress != null) {
					progress.showLoadProgress(20);
				}
				player = new Sprite(playerPixels, 0, tileSize, tileSize, playerMask, 0, 10);

				goldbagPixels = ResourceUtil.load(this, "/img/goldbag.raw", 3 * 32);
				if (progress != null) {
					progress.showLoadProgress(30);
				}
				goldbagMask = ResourceUtil.load(this, "/img/goldbag_mask.raw", 3 * 32);
				if (progress != null) {
					progress.showLoadProgress(40);
				}
				monsterPixels = ResourceUtil.load(this, "/img/nobbin.raw", 9 * 32);
				if (progress != null) {
					progress.showLoadProgress(50);
				}
				monsterMask = ResourceUtil.load(this, "/img/nobbin_mask.raw", 9 * 32);
				if (progress != null) {
					progress.showLoadProgress(60);
				}
				digitPixels = ResourceUtil.load(this, "/img/digits.raw", 14 * 8);
				if (progress != null) {
					progress.showLoadProgress(70);
				}
				digitMask = ResourceUtil.load(this, "/img/digits_mask.raw", 14 * 8);
				if (progress != null) {
					progress.showLoadProgress(80);
				}

				// Digit sprites: livesSprites[0] shows a fixed frame and [1] the lives count,
				// scoreSprites the five score digits, bonusSprites the two digits of remaining
				// bonuses.
				livesSprites = new Sprite[2];
				for (int idx = 0; idx < 2; idx++) {
					livesSprites[idx] = new Sprite(digitPixels, 0, 8, 8, digitMask, 0, 14);
				}
				scoreSprites = new Sprite[5];
				for (int idx = 0; idx < 5; idx++) {
					scoreSprites[idx] = new Sprite(digitPixels, 0, 8, 8, digitMask, 0, 14);
				}
				bonusSprites = new Sprite[2];
				for (int idx = 0; idx < 2; idx++) {
					bonusSprites[idx] = new Sprite(digitPixels, 0, 8, 8, digitMask, 0, 14);
				}
				if (progress != null) {
					progress.showLoadProgress(90);
				}
			}

			loadMelodies();

			levelIndex = -1;
			score = 0;
			lives = 3;

			gameOver = false;

			pendingReset = false;

			loadRequested = true;

			backBuffer = controller.createBackBuffer(this);
			Graphics g = backBuffer.getGraphics();
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			loadProgress = 0;
			// Any exception above is only printed, so a failed resource leaves the canvas partly
			// set up.
			loadStage = STATE_ACTIVE;

			controller.onLoadComplete(this);

		} catch (Exception e) {
			System.out.println("ERROR: " + e);
		}
	}

	/**
	 * Stores the progress and repaints at once, so loading stages show while loadLevel runs on the
	 * game thread.
	 */
	void showLoadProgress(int n) {
		loadProgress = n;
		render();
	}

	/**
	 * Game thread loop
	 */
	public final void run() {
		// The loop runs while gameThread still refers to this thread; stop sets the field to null
		// so the loop ends after its current tick.
		backBuffer = controller.createBackBuffer(this);

		while (gameThread == Thread.currentThread()) {
			if (!gameOver) {
				if (loadRequested) {
					levelIndex++;
					loadLevel();
				}

				// The death animation: the sprite drifts left 2 px per tick while fallSpeed,
				// starting at -5 from killPlayer, rises by 1, so it jumps up 5, 4, ... then falls
				// faster each tick. The camera is not updated meanwhile, so the test measures the
				// fall from the frozen view.
				if (dying) {
					playerX -= 2;
					playerY += fallSpeed;
					fallSpeed++;
					if (playerY - cameraY > screenHeight + 300) {

						respawnPlayer();
					}
				}
				else {
					// CELL_SIZE is 16, so masking with 15 checks for exact cell alignment; only
					// then is a new direction taken.
					if (((playerX & (CELL_SIZE - 1)) == 0) && ((playerY & (CELL_SIZE - 1)) == 0)) {
						moveDir = pendingDir;
						if (moveDir == DIR_NONE) {
							pendingDir = DIR_NONE;
							moveDir = DIR_NONE;

						}
						else {
							if (!firstStepDone) {
								firstStepDone = true;
							}
							else {
								int tileX = playerX / CELL_SIZE;
								int tileY = playerY / CELL_SIZE;
								// The target cell is read first: bit 0x10 admits the player, and a
								// horizontal push into a bag needs the cell beyond it to be empty
								// or dirt.
								cellValue = map[tileY + stepY[moveDir]][tileX + stepX[moveDir]];

								if (((cellValue & 0x10) != 0)
									|| ((stepY[moveDir] == 0) && ((cellValue == TILE_BAG) || (cellValue == TILE_BAG_IN_DIRT)) && ((map[tileY][tileX + stepX[moveDir] * 2] == TILE_EMPTY) || (map[tileY][tileX + stepX[moveDir] * 2] == TILE_DIRT)))) {

									if (cellValue == TILE_BONUS) {
										// Each bonus is worth 50 points; collecting the last one
										// plays the clear melody and requests the next level,
										// which run loads at the start of the next tick.
										score += 50;
										bonusCount--;
										if (bonusCount == 0) {
											playMelody(melodyLevelClear);

											loadRequested = true;
											firstStepDone = false;
										}
										else {
											playMelody(melodyBonus);
										}
									}
									else if (cellValue == TILE_GEM) {
										score += GEM_SCORE;
										playMelody(melodyGem);
									}
									else if ((cellValue == TILE_BAG) || (cellValue == TILE_BAG_IN_DIRT)) {
										// The far cell becomes TILE_BAG now, before the bag
										// slides there at ±4 px per tick in state 4.
										setTile((tileX + stepX[moveDir] * 2), tileY, TILE_BAG, true);

										for (int idx = 0; idx < bagCount; idx++) {
											// The pushed bag is found by its pixel position, and
											// its speed is set to 4 px per tick in the push
											// direction.
											if ((bags[idx] != null) && (bags[idx].x / CELL_SIZE == (tileX + stepX[moveDir])) && (bags[idx].y / CELL_SIZE == tileY)) {
												bags[idx].state = 4;
												bags[idx].speed = stepX[moveDir] * (CELL_SIZE / CELL_PIXELS);
											}
										}
									}
									// Restores the tile the player was standing on before moving
									// into the next cell.
									setTile(tileX, tileY, cellUnderPlayer, false);

									cellUnderPlayer = TILE_EMPTY;

									// The player's own cell is stored as TILE_PLAYER, so
									// monsters (bit 0x40) can walk into it and bags can test for
									// it when deciding to fall or crush.
									setTile((tileX + stepX[moveDir]), (tileY + stepY[moveDir]), TILE_PLAYER, true);

									// CELL_SIZE / CELL_PIXELS is 4 px per tick, so a cell takes 4
									// ticks: this first step plus three in the unaligned branch
									// below.
									playerX += stepX[moveDir] * (CELL_SIZE / CELL_PIXELS);
									playerY += stepY[moveDir] * (CELL_SIZE / CELL_PIXELS);
								}
							}
						}
					}
					else {
						if (moveDir != DIR_NONE) {
							playerX += stepX[moveDir] * (CELL_SIZE / CELL_PIXELS);
							playerY += stepY[moveDir] * (CELL_SIZE / CELL_PIXELS);

						}
					}
				}

				//update player sprite
				if (dying) {
					player.setFrame(9);
				}
				else {
					updateCamera();

					if (moveDir != DIR_NONE) {
						facing = moveDir;
					}

					// While moving, the frame column changes every 2 ticks and cycles 0..3; for
					// example frameTick 10 gives (10 / 2) % 4 = 1.
					player.setFrame(frameTable[facing][moveDir != DIR_NONE ? ((frameTick / 2) % 4) : 1]);
				}
				// The player sprite is drawn 2 px to the right of its map position.
				player.setPosition(playerX - cameraX + 2, playerY - cameraY);

				//update monsters
				for (int idx = 0; idx < monsterCount; idx++) {
					updateMonster(monsters[idx]);
				}
				//move baggages
				for (int idx = 0; idx < bagCount; idx++) {
					// updateBag returns false when a broken bag is collected, so its sprite and
					// slot are freed here; bagCount is not reduced and null slots are skipped.
					if ((bags[idx] != null) && !updateBag(bags[idx])) {
						objectManager.deleteObject(bags[idx].sprite);
						bags[idx] = null;
					}
				}
				updateHud();
			}
			render();

			frameTick++;
			try {
				Thread.currentThread().sleep(5);
			} catch (Exception ex) {}
		}
		if (gameOver) {
			Graphics g = backBuffer.getGraphics();
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			controller.hide();
		}
		gameOverImage = null;
		backBuffer = null;
	}

	/**
	 * Splits the score into five decimal digits, for example 12345 gives frames 1, 2, 3, 4, 5;
	 * bonuses show two digits.
	 */
	void updateHud() {
		livesSprites[1].setFrame(lives);
		scoreSprites[0].setFrame(score / 10000);
		scoreSprites[1].setFrame((score % 10000) / 1000);
		scoreSprites[2].setFrame((score % 1000) / 100);
		scoreSprites[3].setFrame((score % 100) / 10);
		scoreSprites[4].setFrame(score % 10);
		bonusSprites[0].setFrame(bonusCount % 100 / 10);
		bonusSprites[1].setFrame(bonusCount % 10);
	}

	/**
	 * True when a step in dir lowers the distance to the player on that axis, for example DIR_LEFT
	 * with the monster to the right of the player.
	 */
	final boolean isTowardPlayer(int dir, int monsterX, int monsterY) {
		return ((dir == DIR_UP) && (monsterY > playerY))
			|| ((dir == DIR_DOWN) && (monsterY < playerY))
			|| ((dir == DIR_LEFT) && (monsterX > playerX))
			|| ((dir == DIR_RIGHT) && (monsterX < playerX));
	}

	/**
	 * Phase 0 walks the maze, phase 2 drops after being hit by a bag, and phase 3 waits hidden at
	 * the spawn cell until its delay runs out.
	 */
	final void updateMonster(TileSprite monster) {
		int tileX = monster.x / CELL_SIZE;
		int tileY = monster.y / CELL_SIZE;

		int dir;
		int dirScores[] = new int[5];

		switch (monster.phase) {
			case 0: //movement

				if (((monster.x
						& (CELL_SIZE - 1)) == 0) && ((monster.y
						& (CELL_SIZE - 1)) == 0)) {

					//scan directions
					dir = (monster.direction + 1) % 4;
					if ((map[tileY + stepY[dir]][tileX + stepX[dir]] & 0x40) != 0) {
						dirScores[dir] = 2;
					}
					if (isTowardPlayer(dir, monster.x, monster.y)) {
						dirScores[dir] *= 4;
					}

					dir = (monster.direction + 3) % 4;
					if ((map[tileY + stepY[dir]]
						[tileX + stepX[dir]] & 0x40) != 0) {
						dirScores[dir] = 2;
					}

					if (isTowardPlayer(dir, monster.x, monster.y)) {
						dirScores[dir] *= 4;
					}

					dir = monster.direction % 4;
					if ((map[tileY + stepY[dir]]
						[tileX
						+ stepX[dir]] & 0x40) != 0) {
						dirScores[dir] = 2;
					}

					if (isTowardPlayer(dir, monster.x, monster.y)) {
						dirScores[dir] *= 3;
					}

					dir = (monster.direction + 2) % 4;
					if ((map[tileY + stepY[dir]]
						[tileX + stepX[dir]] & 0x40) != 0) {
						dirScores[dir] = 1;
					}

					if (isTowardPlayer(dir, monster.x, monster.y)) {
						dirScores[dir] *= 2;
					}
					// Picks the highest score, starting from the current direction's score. Each
					// tie replaces the choice with a 1-in-4 chance. With direction at DIR_NONE the
					// baseline is dirScores[4], which is always 0.
					for (dir = 0; dir < 4; dir++) {
						// dirScores[monster.direction] changes as the choice changes, so this
						// keeps a running maximum; for example scores {0, 8, 2, 2} pick DIR_RIGHT.
						if ((dirScores[dir] > dirScores[monster.direction])
							|| (dirScores[dir] == dirScores[monster.direction] && ResourceUtil.nextInt(4) == 0)) {
							monster.direction = dir;
						}
					}

					cellValue = map[tileY + stepY[monster.direction]][tileX + stepX[monster.direction]];

					// The map doubles as occupancy: the old cell is cleared and the new one marked
					// TILE_MONSTER as soon as the move starts. Monsters then move 2 px per
					// tick, 8 ticks per cell.
					if ((cellValue & 0x40) != 0) {
						setTile(tileX, tileY, TILE_EMPTY, false);
						monster.tileX = tileX + stepX[monster.direction];
						monster.tileY = tileY + stepY[monster.direction];
						setTile(monster.tileX, monster.tileY, TILE_MONSTER, false);

						monster.x += stepX[monster.direction] * (CELL_SIZE / CELL_PIXELS / 2);
						monster.y += stepY[monster.direction] * (CELL_SIZE / CELL_PIXELS / 2);

					} else {
						monster.direction = DIR_NONE;
					}
				}
				else {
					if (monster.direction != DIR_NONE) {
						monster.x += stepX[monster.direction] * (CELL_SIZE / CELL_PIXELS / 2);
						monster.y += stepY[monster.direction] * (CELL_SIZE / CELL_PIXELS / 2);
					}
				}
				// Two frames per direction, alternating every 4 ticks.
				monster.sprite.setFrame((monster.direction % 4) * 2 + ((frameTick / 4) & 1));

				//check collision
				if ((((monster.tileX == (playerX >> 4)) && (monster.tileY == (playerY >> 4)))
					|| (((monster.x >> 4) == (playerX >> 4)) && ((monster.y  >> 4) == (playerY >> 4)))) && !dying) {

					killPlayer();
				}
				break;

			case 2:
				// A hit monster drops 4 px per tick while the cell below admits monsters, then
				// hides and restarts at the spawn cell.
				if ((monster.y & (CELL_SIZE - 1)) != 0) {
					monster.y += (CELL_SIZE / CELL_PIXELS);

				}
				else {
					if ((map[tileY + 1][tileX] & 0x40) != 0) {
						monster.y += (CELL_SIZE / CELL_PIXELS);

					}
					else {
						monster.sprite.setVisible(false);

						monster.phase = 3;

						monster.x = spawnCol * CELL_SIZE;
						monster.y = spawnRow * CELL_SIZE;

						// The wait shortens by 10 ticks per level but never below 20: level 0
						// waits 150, level 13 and later wait 20.
						monster.delay = Math.max(enemyPauseTicks, 150 - levelIndex * 10);
					}
				}

				break;

			case 3:
				monster.delay--;
				if (monster.delay == 0) {
					monster.sprite.setVisible(true);
					monster.phase = 0;
				}
				break;
		}

		monster.sprite.setPosition(monster.x - cameraX, monster.y  - cameraY);
	}

	int fallSpeed;

	/**
	 * Clearing the player's map cell stops bags and monsters treating it as occupied while the
	 * death animation plays.
	 */
	void killPlayer() {
		dying = true;
		setTile((playerX / CELL_SIZE), (playerY / CELL_SIZE), TILE_EMPTY, false);
		fallSpeed = -5;
		playMelody(melodyDeath);
	}

	/**
	 * Bag states are 0 idle, 1 wobbling before a fall, 2 falling, 3 broken, 4 sliding after a
	 * push. Returns false only when a broken bag reaches the player's or a monster's cell.
	 */
	final boolean updateBag(SpriteCell bag) {
		// bag.fallen counts cells fallen in the current drop, and bag.kills counts monsters
		// crushed in it.
		bag.ticks++;
		int tileX = bag.x / CELL_SIZE;
		int tileY = bag.y / CELL_SIZE;

		switch (bag.state) {
			case 0: //idle
				//check if can fall
				if (((map[tileY + 1][tileX] & 0x20) == 0) || (map[tileY + 1][tileX] == TILE_PLAYER)) {
					bag.state = 1;
					bag.ticks = 0;
				}
				break;

			case 1: //wait to fall
				// The wobble lasts over 20 ticks and is held while the player is still underneath,
				// so walking out from under a bag triggers the drop; its cell is cleared and
				// redrawn as it leaves.
				if ((map[tileY + 1][tileX] != TILE_PLAYER) && (bag.ticks > 20)) {
					setTile(tileX, tileY, TILE_EMPTY, true);
					bag.state = 2;
					bag.ticks = 0;
				}
				break;

			// No break when aligned: control falls into the falling case, which switches the bag
			// to state 2 and checks for a drop.
			case 4: //left/right slide
				bag.x += bag.speed;
				tileX = bag.x / CELL_SIZE;

				if ((bag.x & (CELL_SIZE - 1)) != 0) {
					break;
				}

			case 2: //fall
			case 3: //faster fall
				//check cell movement
				if ((bag.y & (CELL_SIZE - 1)) != 0) {
					// Falls at 4 px per tick between cells; decisions are made only on cell
					// boundaries.
					bag.y += (CELL_SIZE / CELL_PIXELS);

				}
				else {
					// A broken bag (state 3) sitting on the player's or a monster's cell is
					// collected. Returning false makes the caller delete its sprite and slot.
					if (bag.state == 3) {
						if ((map[tileY][tileX] == TILE_PLAYER) || (map[tileY][tileX] == TILE_MONSTER)) {
							return false;
						}
					}

					if (bag.state == 4) {
						bag.state = 2;
					}

					//check if can fall further
					if (((map[tileY + 1][tileX] & 0x20) == 0) || ((map[tileY + 1][tileX] == TILE_PLAYER) && (bag.fallen > 1)) || (map[tileY + 1][tileX] == TILE_MONSTER)) {

						//reset current cell
						setTile((bag.x / CELL_SIZE), (bag.y / CELL_SIZE), TILE_EMPTY, false);

						//check falling on player or monster
						for (int idx = 0; idx < monsterCount; idx++) {
							// A monster in phase 0 on the row below and within one cell
							// horizontally is knocked into phase 2.
							if (monsters[idx].phase == 0
								&& Math.abs(monsters[idx].x - bag.x) <= CELL_SIZE
								&& monsters[idx].tileY == (tileY + 1)) {

								setTile(monsters[idx].tileX,
									monsters[idx].tileY,
									TILE_EMPTY,
									false);

								monsters[idx].phase = 2;
								//otherwise monster is invisible
								monsters[idx].sprite.setFrame(8);

								// Rounds y down to a multiple of 4 so the 4 px drop steps in phase
								// 2 land exactly on cell boundaries.
								monsters[idx].y &= ~(CELL_PIXELS - 1);

								bag.kills++;
								// Each further monster in one drop is worth more: the first 500,
								// the second 1000.
								score += MONSTER_SCORE * bag.kills;
								playMelody(melodyMonsterKill);
							}
						}

						if ((map[tileY + 1][tileX] == TILE_PLAYER)
							&& (bag.fallen > 1) && !dying) {

							killPlayer();
						}
						// The cell the bag falls into is reserved ahead of it, as TILE_BAG for a
						// whole bag or TILE_GEM for a broken one.
						setTile(tileX, tileY + 1, (bag.state == 2) ? TILE_BAG : TILE_GEM, false);

						bag.y += (CELL_SIZE / CELL_PIXELS);
						bag.fallen++;

						if (bag.state != 3) {
							bag.sprite.setFrame(1);
						}

					}
					else {
						// On landing, a drop of more than one cell plays a tone, and a drop of
						// more than two cells, or an already broken bag, leaves a gem tile and the
						// broken frame.
						if ((bag.fallen > 0) || (bag.state == 4)) {
							bag.kills = 0;
							if (bag.fallen > 1) {
								playTone(10);
							}

							if ((bag.fallen > 2) || (bag.state == 3)) {
								setTile(tileX, tileY, TILE_GEM, false);

								bag.state = 3;
								bag.sprite.setFrame(2);

							}
							else {
								bag.sprite.setFrame(0);
							}
							bag.fallen = 0;
						}
					}
				}
				break;
		}

		int offset = 0;
		if (bag.state == 1) {
			// While wobbling the sprite moves between -1 and +1 px every 4 ticks.
			offset = ((frameTick / 4) & 1) * 2 - 1;
		}
		bag.sprite.setPosition(bag.x - cameraX + offset, bag.y - cameraY);
		return true;
	}

	/**
	 * Centres the view on the player and clamps it to the map; for example a 20-column map (320
	 * px), a 100 px screen and playerX 160 give min(220, max(0, 118)) = 118.
	 */
	final void updateCamera() {
		cameraX = Math.min(mapCols * CELL_SIZE - screenWidth, Math.max(0, playerX - screenWidth/2 + CELL_SIZE/2));
		cameraY = Math.min(mapRows * CELL_SIZE - screenHeight, Math.max(0, playerY - screenHeight/2 + CELL_SIZE/2));

		background.setPositionInMap(cameraX, cameraY);
	}

	/**
	 * The object manager is painted only at progress 0 (the level title) or 100 (play); between
	 * them just the progress bar is redrawn, whose black part is loadProgress / 2 px wide, up to
	 * 50 inside a 52 px frame.
	 */
	void render() {
		if (gameOver) {
			if (gameOverImage == null) {
				gameOverImage = controller.loadImage(this, "/img/gameover.raw");
			}
			backBuffer.getGraphics().drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		else {
			if ((loadProgress == 0) || (loadProgress == 100)) {
				objectManager.paint(backBuffer, 0, 0);
			}
			if (loadProgress < 100) {
				Graphics g = backBuffer.getGraphics();
				g.setColor(0xffffff);
				g.fillRect(screenWidth / 2 - 26, screenHeight / 2 - 3, 52, 7);
				g.setColor(0);
				g.fillRect(screenWidth / 2 - 25, screenHeight / 2 - 2, loadProgress / 2, 5);
			}
		}

		repaint();
	}

	/**
	 * Loses a life and returns the player and every monster to their start cells; below zero lives
	 * the game ends, after the positions are reset.
	 */
	void respawnPlayer() {
		lives--;
		if (lives < 0) {
			gameOver = true;
			playMelody(melodyGameOver);
			this.controller.show(this);
		}
		playerX = playerStartCol * CELL_SIZE;
		playerY = playerStartRow * CELL_SIZE;
		cellUnderPlayer = map[playerY/CELL_SIZE][playerX/CELL_SIZE];

		for (int idx = 0; idx < monsterCount; idx++) {
			setTile(monsters[idx].tileX, monsters[idx].tileY, TILE_EMPTY, false);
			monsters[idx].phase = 3;
			monsters[idx].sprite.setVisible(false);
			// Monsters reappear one after another: 50, 100, 150 ticks for indexes 0, 1, 2.
			monsters[idx].delay = idx * monsterDelayTicks + monsterDelayTicks;
			monsters[idx].direction = DIR_DOWN;
			monsters[idx].x = spawnCol * CELL_SIZE;
			monsters[idx].y = spawnRow * CELL_SIZE;
		}
		dying = false;
	}


	/**
	 * Removes the level's sprites, then reuses the score and bonus digit sprites as a centred
	 * title showing title frames and the next level number, for example levelIndex 0 shows 0 and
	 * 1.
	 */
	void disposeLevelSprites() {
		objectManager.deleteObject(player);

		if (monsters != null) {
			for (int idx = 0; idx < monsterCount; idx++) {
				objectManager.deleteObject(monsters[idx].sprite);
				monsters[idx] = null;
			}
			monsterCount = 0;
			for (int idx = 0; idx < bagCount; idx++) {
				if (bags[idx] != null) {
					objectManager.deleteObject(bags[idx].sprite);
					bags[idx] = null;
				}
			}
		}
		for (int idx = 0; idx < 2; idx++) {
			objectManager.deleteObject(livesSprites[idx]);
		}
		for (int idx = 0; idx < 5; idx++) {
			objectManager.deleteObject(scoreSprites[idx]);
		}
		for (int idx = 0; idx < 2; idx++) {
			objectManager.deleteObject(bonusSprites[idx]);
		}
		for (int idx = 0; idx < 5; idx++) {
			scoreSprites[idx].setPosition(getWidth() / 2 - 33 + idx * 7, getHeight() / 2 - 16);
			scoreSprites[idx].setFrame(titleFrames[idx]);
			objectManager.addObject(scoreSprites[idx]);
		}
		for (int idx = 0; idx < 2; idx++) {
			bonusSprites[idx].setPosition(getWidth() / 2 - 33 + (6 + idx) * 7, getHeight() / 2 - 16);
			bonusSprites[idx].setFrame(idx == 0 ? ((levelIndex + 1) % 100) / 10 : (levelIndex + 1) % 10);
			objectManager.addObject(bonusSprites[idx]);
		}

		showLoadProgress(0);

		if (this.background != null) {
			objectManager.deleteObject(this.background);
		}
	}

	/**
	 * Reads up to a carriage return or end of stream and drops line feeds, so CRLF and CR endings
	 * both work; an empty result ends the level file.
	 */
	static String readLine(InputStreamReader reader) throws IOException{
		StringBuffer buffer = new StringBuffer();
		int c = reader.read();
		while ((c != -1) && (c != 0xd)) {
			if (c != 0xa) {
				buffer.append((char)c);
			}
			c = reader.read();
		}
		return buffer.toString();
	}

	/**
	 * The second level (levelIndex 1) can only start if the controller grants a credit; otherwise
	 * the game ends there.
	 */
	void loadLevel() {
		if (levelIndex == 1) {
			if (!((CreditCounter)controller).consumeCredit()) {
				gameOver = true;
				loadRequested = false;
				playMelody(melodyGameOver);
				controller.show(this);
				return;
			}
		}

		disposeLevelSprites();

		try {
			String s;
			bonusCount = 0;
			// Level files repeat every ten levels because of levelIndex % 10.
			InputStreamReader r = new InputStreamReader(controller.getClass().getResourceAsStream("/levels/level" + (levelIndex % 10) + ".txt"));
			Vector buffer = new Vector();
			showLoadProgress(10);
			do {
				s = readLine(r);
				if (s.length() > 0) {
					buffer.addElement(s);
				}
			} while (s.length() > 0);

			r.close();

			showLoadProgress(30);

			// The width comes from the first line and is capped at 36 columns; the height is
			// capped at 22 rows.
			mapCols = Math.min(MAP_MAX_COLS, ((String)buffer.firstElement()).length());
			mapRows = Math.min(MAP_MAX_ROWS, buffer.size());

			for (int row = 0; row < mapRows; row++) {
				s = (String)buffer.elementAt(row);

				for (int col = 0; col < mapCols; col++) {
					map[row][col] = tileCodeTable[tileChars.indexOf(s.charAt(col))];

					switch (map[row][col]) {
						case TILE_BONUS:
							bonusCount++;
							break;

						// Monster and player markers only record start cells and are turned into
						// empty tiles.
						case TILE_MONSTER:
							spawnCol = col;
							spawnRow = row;
							map[row][col] = TILE_EMPTY;
							break;

						case TILE_PLAYER:
							playerStartCol = col;
							playerStartRow = row;
							playerX = col * CELL_SIZE;
							playerY = row * CELL_SIZE;
							map[row][col] = TILE_EMPTY;
							break;
					}
				}
			}
			// Cells outside the loaded area become solid, so the map is enclosed up to its full 36
			// x 22 size.
			for (int row = 0; row < MAP_MAX_ROWS; row++) {
				for (int col = (row < mapRows) ? mapCols : 0; col < MAP_MAX_COLS; col++) {
					map[row][col] = TILE_SOLID;
				}
			}
			showLoadProgress(60);

			firstStepDone = false;
			loadRequested = false;

			moveDir = DIR_NONE;
			pendingDir = DIR_NONE;

			objectManager.addObject(this.background);
			updateCamera();

			showLoadProgress(80);

			// One monster on level 0, two on level 1, three from level 2 on.
			monsterCount = Math.min(3, levelIndex + 1);
			monsters = new TileSprite[monsterCount];
			for (int idx = 0; idx < monsterCount; idx++) {
				monsters[idx] = new TileSprite(spawnCol * CELL_SIZE, spawnRow * CELL_SIZE, new Sprite(monsterPixels, 0, tileSize, tileSize, monsterMask, 0, 9));
				monsters[idx].delay = idx * monsterDelayTicks + monsterDelayTicks;
				monsters[idx].sprite.setVisible(false);
				objectManager.addObject(monsters[idx].sprite);
			}
			showLoadProgress(90);

			bagCount = 0;
			bags = new SpriteCell[20];
			//setup additional map attributes and create bags
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					// At most 20 bags fit. Each starting bag cell is stored as TILE_BAG_IN_DIRT,
					// which drawTile draws like dirt under the sprite.
					if (map[row][col] == TILE_BAG) {

						bags[bagCount] = new SpriteCell(col * CELL_SIZE, row * CELL_SIZE, new Sprite(goldbagPixels, 0, tileSize, tileSize, goldbagMask, 0, 3));
						objectManager.addObject(bags[bagCount].sprite);
						bagCount++;
						map[row][col] = TILE_BAG_IN_DIRT;
					}
					// Every cell is drawn here, so the background matches the parsed map before
					// play starts.
					setTile(col, row, map[row][col], true);
				}
			}
			for (int row = 0; row < MAP_MAX_ROWS; row++) {
				for (int col = (row < mapRows) ? mapCols : 0; col < MAP_MAX_COLS; col++) {
					setTile(col, row, TILE_SOLID, true);
				}
			}

			objectManager.addObject(player);

			for (int idx = 0; idx < 2; idx++) {
				livesSprites[idx].setPosition(idx * 6, 0);
				objectManager.addObject(livesSprites[idx]);
			}
			livesSprites[0].setFrame(10);

			for (int idx = 0; idx < 5; idx++) {
				objectManager.deleteObject(scoreSprites[idx]);
				scoreSprites[idx].setPosition((getWidth() / 2) - 17 + idx * 7, getHeight() - 8);

				objectManager.addObject(scoreSprites[idx]);
			}
			for (int idx = 0; idx < 2; idx++) {
				objectManager.deleteObject(bonusSprites[idx]);
				bonusSprites[idx].setPosition(getWidth() - 15 + idx * 7, 0);
				objectManager.addObject(bonusSprites[idx]);
			}

			updateHud();

			showLoadProgress(100);

		} catch (Exception e) {
			System.out.println("ERROR loading level: " + e);
		}
	}

	/**
	 * Only copies the back buffer; all drawing happens on the game thread in render.
	 */
	public final void paint(Graphics g) {
		if ((backBuffer != null && gameThread != null)) {
			//render level and objects
			g.drawImage(this.backBuffer, 0, 0, Graphics.TOP| Graphics.LEFT);
		}
	}

	/**
	 * A cell's drawing depends on its left, lower-left, lower and upper neighbours, so a change
	 * also redraws the cells above, above-right, below and to the right.
	 */
	final void setTile(int col, int row, byte value, boolean draw) {
		map[row][col] = value;

		if (draw) {
			drawTile(col, row);
			if (row > 0) {
				drawTile(col, row - 1);
				if (col < mapCols - 1) {
					drawTile(col + 1, row - 1);
				}
			}
			if (row < mapRows - 1) {
				drawTile(col, row + 1);
			}
			if (col < mapCols - 1) {
				drawTile(col + 1, row);
			}
		}
	}

	static final byte wallEdgeTiles[] = new byte[]{35, 39, 41, 36, 37, 38, 40, 38};

	/**
	 * Each map cell covers a 2x2 block of background cells; for example col 3, row 2 starts at 2 *
	 * 2 * 72 + 6 = 294.
	 */
	final void drawTile(int col, int row) {
		int width = 72;
		int offset = row * 2 * width + (col << 1); //col * 2

		switch (map[row][col]) {
			case TILE_BONUS:
				tileCells[offset] = 53;
				tileCells[offset + 1] = 54;
				tileCells[offset + width] = 55;
				tileCells[offset + width + 1] = 56;
				break;

			case TILE_DIRT:
			case TILE_BAG_IN_DIRT:
				// Dirt varies by column mod 4 and row mod 2; for example col 5, row 1 gives 13, so
				// the block uses 13, 17, 14, 18.
				int tile = 3 + (col % 4) * 8 + (row % 2) * 2;
				tileCells[offset] = (byte)(tile);
				tileCells[offset + 1] = (byte)(tile + 4);
				tileCells[offset + width] = (byte)(tile + 1);
				tileCells[offset + width + 1] = (byte)(tile + 5);
				break;

			case TILE_SOLID:
				tileCells[offset] = 45;
				tileCells[offset + 1] = 46;
				tileCells[offset + width] = 47;
				tileCells[offset + width + 1] = 48;
				break;

			// Open cells get edges from neighbours with bit 0x80: code bit 1 is the left cell, 2
			// the lower-left, 4 the cell below; the upper cell picks the top-right and corner
			// pieces.
			default:
				//draw solid border from the left, lower-left and lower neighbours
				int code = ((map[row][col - 1] & 0x80) > 0 ? 1 : 0)
					+ ((map[row + 1][col - 1] & 0x80) > 0 ? 2 : 0)
					+ ((map[row + 1][col] & 0x80) > 0 ? 4 : 0);

				tileCells[offset] = (byte)(((code & 1) > 0) ? 36 : 35);

				tileCells[offset + 1] = (byte)(((map[row - 1][col] & 0x80) == 0) ? 43 : 35);
				tileCells[offset + width] = wallEdgeTiles[code];

				tileCells[offset + width + 1] = (byte)(((code & 4) != 0) ? (((map[row - 1][col] & 0x80) == 0) ? 42 : 40) : (((map[row - 1][col] & 0x80) == 0) ? 43 : 44));

				break;
		}
	}

	/**
	 * Once the game is over any key stops the game thread; otherwise direction keys or keypad 2,
	 * 8, 6, 4 set the requested direction and other keys go to the base class.
	 */
	public void keyPressed(int keyCode) {
		if (gameOver) {
			stop();
			return;
		}

		int action = getGameAction(keyCode);

		if (action == Canvas.UP || keyCode == KEY_NUM2) {
			pendingDir = DIR_UP;
		}
		else {
			if (action == Canvas.DOWN || keyCode == KEY_NUM8) {
				pendingDir = DIR_DOWN;

			}
			else {
				if (action == Canvas.RIGHT || keyCode == KEY_NUM6) {
					pendingDir = DIR_RIGHT;

				}
				else {
					if (action == Canvas.LEFT || keyCode == KEY_NUM4) {
						pendingDir = DIR_LEFT;
					}
					else {
						super.keyPressed(keyCode);
					}

				}
			}
		}
		lastKeyTick = frameTick;
	}

	/**
	 * Releasing any key clears the request, so the player stops at the next cell boundary.
	 */
	protected final void keyReleased(int keyCode) {
		pendingDir = DIR_NONE;
	}
}

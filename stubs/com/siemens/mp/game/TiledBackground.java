/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. A background of 8x8 tiles, 8 bytes each in 1 bit a pixel; the map
 * holds a code a cell and is read at each paint. A code c from 3 on draws tile c - 3; codes
 * below 3 draw nothing. Without a mask every pixel of a tile is drawn.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledBackground extends GraphicObject {

	static final int TILE = 8;

	byte[] tilePixels, tileMask, map;
	int widthInTiles, heightInTiles;
	Image[] tileImages;
	int mapX, mapY;

	public TiledBackground(byte[] tilePixels, byte[] tileMask, byte[] map, int widthInTiles, int heightInTiles) {
		this.tilePixels = tilePixels;
		this.tileMask = tileMask;
		this.map = map;
		this.widthInTiles = widthInTiles;
		this.heightInTiles = heightInTiles;
		tileImages = new Image[tilePixels.length / TILE];
	}

	/** Sets the map pixel that is painted at the top left. */
	public void setPositionInMap(int x, int y) {
		mapX = x;
		mapY = y;
	}

	void paint(Graphics g, int x, int y) {
		for (int row = 0; row < heightInTiles; row++) {
			int top = y + row * TILE - mapY;
			if ((top + TILE <= g.getClipY()) || (top >= g.getClipY() + g.getClipHeight())) {
				continue;
			}
			for (int col = 0; col < widthInTiles; col++) {
				int left = x + col * TILE - mapX;
				int tile = map[row * widthInTiles + col] - 3;
				if ((tile < 0) || (left + TILE <= g.getClipX()) || (left >= g.getClipX() + g.getClipWidth())) {
					continue;
				}
				if (tileImages[tile] == null) {
					tileImages[tile] = bitmap(tilePixels, tile * TILE, tileMask, tile * TILE, TILE, TILE);
				}
				g.drawImage(tileImages[tile], left, top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}

/*
 * Pairs a sprite with its pixel position, the tile cell holding it, and movement counters.
 */
package app.game.level;

import com.siemens.mp.game.Sprite;

class TileSprite {
	static final int DIR_UP 	= 0;
	static final int DIR_DOWN 	= 1;
	static final int DIR_LEFT 	= 2;
	static final int DIR_RIGHT 	= 3;
	
	int x, y;
	int tileX, tileY, direction, delay, phase;
	Sprite sprite;

    TileSprite(int x, int y, Sprite sprite){
        this.x=x; this.y=y;
        // tiles are 16 pixels wide
        tileX=x/16;
        // Integer division drops the remainder, so y=40 puts the sprite in tileY 2.
        tileY=y/16;
        this.sprite=sprite;
        phase=3;
        direction=2;
    }
}

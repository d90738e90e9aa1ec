/*
 * Pairs a sprite with its position and per-object counters; state starts at 0, and the direction
 * constants cover four moves plus none.
 */
package app.game.level;

import com.siemens.mp.game.Sprite;

class SpriteCell {
	static final int DIR_UP 	= 0;
	static final int DIR_DOWN 	= 1;
	static final int DIR_LEFT 	= 2;
	static final int DIR_RIGHT 	= 3;
	static final int DIR_NONE 	= 4;
	
	int x, y;
	Sprite sprite;

	int state, fallen, ticks, speed, kills;

    SpriteCell(int x, int y, Sprite sprite){
        this.x=x; this.y=y;
        this.sprite=sprite;
        state=0;
    }
}

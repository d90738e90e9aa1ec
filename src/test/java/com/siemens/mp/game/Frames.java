package com.siemens.mp.game;

/**
 * Test helper: the frame a sprite of the phone API was last set to.
 */
public class Frames {

	public static int of(Sprite sprite) {
		return sprite.frame;
	}
}

/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. Something the GraphicObjectManager paints.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GraphicObject {

	boolean visible = true;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Paints the object into g, offset by x, y. */
	abstract void paint(Graphics g, int x, int y);

	/**
	 * An image from 1-bit pixels, most significant bit first, a set bit black and a clear one
	 * white; where a mask is given, a clear mask bit leaves the pixel transparent.
	 */
	static Image bitmap(byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int width, int height) {
		int[] rgb = new int[width * height];
		for (int idx = 0; idx < rgb.length; idx++) {
			int bit = 0x80 >> (idx % 8);
			if ((mask != null) && ((mask[maskOffset + idx / 8] & bit) == 0)) {
				rgb[idx] = 0;
			} else {
				rgb[idx] = ((pixels[pixelOffset + idx / 8] & bit) != 0) ? 0xff000000 : 0xffffffff;
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}
}

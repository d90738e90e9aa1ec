/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. A sprite of 1-bit frames that follow each other in its pixel and
 * mask arrays, width * height / 8 bytes each.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends GraphicObject {

	byte[] pixels, mask;
	int pixelOffset, maskOffset, width, height;
	Image[] frameImages;
	int frame, x, y;

	public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
		this.pixels = pixels;
		this.pixelOffset = pixelOffset;
		this.width = width;
		this.height = height;
		this.mask = mask;
		this.maskOffset = maskOffset;
		frameImages = new Image[frames];
	}

	/** Records the frame to paint. */
	public void setFrame(int frame) {
		this.frame = frame;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	void paint(Graphics g, int left, int top) {
		if (frameImages[frame] == null) {
			int size = width * height / 8;
			frameImages[frame] = bitmap(pixels, pixelOffset + frame * size, mask, maskOffset + frame * size, width, height);
		}
		g.drawImage(frameImages[frame], left + x, top + y, Graphics.TOP | Graphics.LEFT);
	}
}

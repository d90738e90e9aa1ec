/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. Holds graphic objects and paints them in the order they were added.
 */
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicObjectManager {

	Vector objects = new Vector();

	public void addObject(GraphicObject object) {
		objects.addElement(object);
	}

	/** Removes the object; one that isn't held is ignored. */
	public void deleteObject(GraphicObject object) {
		objects.removeElement(object);
	}

	/** Paints each visible object into the image, offset by x, y. */
	public void paint(Image image, int x, int y) {
		Graphics g = image.getGraphics();
		for (int idx = 0; idx < objects.size(); idx++) {
			GraphicObject object = (GraphicObject) objects.elementAt(idx);
			if (object.visible) {
				object.paint(g, x, y);
			}
		}
	}
}

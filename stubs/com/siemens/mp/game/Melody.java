/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. Plays its notes through the MIDP tone generator on a thread of its
 * own, so the caller goes on at once.
 */
package com.siemens.mp.game;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Melody {

	/** The MIDI note of tone 0. */
	static final int BASE_NOTE = 36;

	int[][] notes;
	int bpm;

	Melody(int[][] notes, int bpm) {
		this.notes = notes;
		this.bpm = bpm;
	}

	public void play() {
		new Thread() {
			public void run() {
				try {
					for (int idx = 0; idx < notes.length; idx++) {
						// A whole note lasts four beats.
						int duration = (4 * 60000 / bpm) >> (notes[idx][1] - 1);
						Manager.playTone(BASE_NOTE + notes[idx][0], duration, 100);
						Thread.sleep(duration);
					}
				} catch (MediaException e) {
					System.out.println("ERROR: " + e);
				} catch (InterruptedException e) {
				}
			}
		}.start();
	}
}

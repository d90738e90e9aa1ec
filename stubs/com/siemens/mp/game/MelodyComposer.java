/*
 * Stand-in for the phone's game API (com.siemens.mp.game), which no registry serves: written
 * from this game's calls. Builds a melody note by note.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {

	int bpm;
	Vector notes = new Vector();

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	/**
	 * Appends a tone, counted in semitones, lasting a whole note at length 1, half as long at
	 * each length after that.
	 */
	public void appendNote(int tone, int length) {
		notes.addElement(new int[] {tone, length});
	}

	public Melody getMelody() {
		int[][] melody = new int[notes.size()][];
		notes.copyInto(melody);
		return new Melody(melody, bpm);
	}
}

package app.game.mobile.core.ui;

import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

public class MelodyFactory {

	/**
	 * Builds a melody from {tone, length} pairs played at the given beats per minute.
	 */
	public static Melody create(int[][] notes, int bpm) {
		MelodyComposer composer = new MelodyComposer();
		composer.setBPM(bpm);
		for (int idx = 0; idx < notes.length; idx++) {
			composer.appendNote(notes[idx][0], notes[idx][1]);
		}
		return composer.getMelody();
	}
}

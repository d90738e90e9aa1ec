package javax.microedition.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test double of MicroEmulator's tone generator, ahead of it on the test class path: records
 * the notes the game plays instead of sounding them.
 */
public final class Manager {

	public static final List<Integer> notes = Collections.synchronizedList(new ArrayList<Integer>());

	public static void playTone(int note, int duration, int volume) throws MediaException {
		notes.add(note);
	}
}

/*
 * Game canvas that hands its handler role to a LevelCanvas and limits play with a credit count,
 * read lazily from the "cr" setting, refilled to MAX_CREDITS and saved after each use.
 */
package app.game.level;

import app.game.mobile.core.ui.GameBaseCanvas;
import app.game.mobile.core.ui.GameCanvas;

public class CreditCounter extends GameCanvas {
	static final int MAX_CREDITS = 10;
	
	int credits = -1;
	
	public CreditCounter() {
		variant = "AD";
		setAppId("YOUR_APP_ID");
	}
	
	public GameBaseCanvas createHandler() {
		return new LevelCanvas(this);
	}
	
	public String getVersion() {
		return "1.2";
	}
	
	boolean consumeCredit() {
		// true when no credit count has been stored yet
		boolean restore = false;
		// A count of -1 means not yet loaded, and an unparsable stored value counts as zero.
		if (credits == -1) {
			String storedCredits = readSetting("cr");
			if (storedCredits != null) {
				try {
					credits = Integer.parseInt(storedCredits);
				} catch (NumberFormatException e) {
					credits = 0;
				}
			} else {
				credits = 0;
				restore = true;
			}
		}
		if (credits == 0) {
			if (!requestCredits(restore ? 1 : 2)) {
				// Reset to -1 on refusal so the next call reloads the stored value; a granted
				// refill of 10 leaves 9 saved.
				credits = -1;
				return false;
			}
			credits = MAX_CREDITS;
		}
		credits--;
		writeSetting("cr", "" + credits, false);
		return true;
	}
}

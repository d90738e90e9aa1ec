/*
 * Stand-in for the billing service the game asks for credits. The service can't be reached
 * here: this stand-in answers unpaid. Only a test's own call to setGranted changes that.
 */
package billing;

public class BillingService {

	static boolean granted;

	/** For tests: the answer the service gives from now on. */
	public static void setGranted(boolean answer) {
		granted = answer;
	}

	/**
	 * Asks for credits for the application and variant; mode 1 when the game never had any,
	 * 2 when they ran out. True when they are granted.
	 */
	public static boolean requestCredits(String appId, String variant, int mode) {
		return granted;
	}
}

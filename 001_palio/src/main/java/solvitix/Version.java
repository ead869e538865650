package solvitix;

/**
 * The Designer's version: its build number, which a server's Required-Designer-Version must not exceed
 * and the oldest server version it works with.
 */
public class Version {
	private static final String BUILD_NUMBER = "1";
	private static final String REQUIRED_PALIO_VERSION = "1.0.0";

	public static String getBuildNumber() {
		return BUILD_NUMBER;
	}

	public static String getRequiredPalioVersion() {
		return REQUIRED_PALIO_VERSION;
	}
}

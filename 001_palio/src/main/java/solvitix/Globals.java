package solvitix;

/** The Designer's start parameters: the system properties it was started with (e.g. -Dapplication.mode=multiple-sites). */
public class Globals {

	public static String getStringParameter(String name) {
		return System.getProperty(name);
	}
}

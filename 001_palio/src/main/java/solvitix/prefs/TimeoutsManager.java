package solvitix.prefs;

import torn.omea.net.DefaultTimeouts;

/** The time limits of the Designer's connections: the default ones. */
public class TimeoutsManager extends DefaultTimeouts {
	private static final TimeoutsManager instance = new TimeoutsManager();

	public static TimeoutsManager getInstance() {
		return instance;
	}
}

/*
 * Builds Disposable handles that undo a registration when they are disposed.
 */
package solvitix.util;

import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposable;

public class Disposal {

	/** Removes the listener from the preferences when disposed. */
	public static Disposable preferenceChangeListenerDisposal(final Preferences preferences, final String key, final PreferenceChangeListener listener) {
		// The same preferences, key and listener that were used to register it must be passed in.
		return new Disposable() {
			public void dispose() {
				preferences.removePreferenceChangeListener(key, listener);
			}
		};
	}
}

/* Small replacement for the maker's torn.prefs library: the user's preferences in nodes, with listeners by key (java.util.prefs underneath). */
package torn.prefs;

import java.util.ArrayList;

public class Preferences {
	private static final Preferences global = new Preferences(java.util.prefs.Preferences.userRoot().node("torn"));

	private final java.util.prefs.Preferences node;

	private Preferences(java.util.prefs.Preferences node) {
		this.node = node;
		node.addPreferenceChangeListener(new java.util.prefs.PreferenceChangeListener() {
			public void preferenceChange(java.util.prefs.PreferenceChangeEvent e) {
				ArrayList<Object[]> all;
				synchronized (listeners) {
					all = new ArrayList<Object[]>(listeners);
				}
				for (Object[] each : all)
					if (each[0].equals(e.getKey())) ((PreferenceChangeListener) each[1]).preferenceChange(new PreferenceChangeEvent(e.getKey()));
			}
		});
	}

	private final ArrayList<Object[]> listeners = new ArrayList<Object[]>();

	public static Preferences getGlobalInstance() {
		return global;
	}

	/** The node at the path, relative to this one ("/a/b" as "a/b"). */
	public Preferences node(String path) {
		return new Preferences(node.node(path.startsWith("/") ? path.substring(1) : path));
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return node.getBoolean(key, defaultValue);
	}

	public void addPreferenceChangeListener(String key, PreferenceChangeListener listener) {
		synchronized (listeners) {
			listeners.add(new Object[] {key, listener});
		}
	}

	public void removePreferenceChangeListener(String key, PreferenceChangeListener listener) {
		synchronized (listeners) {
			for (int i = listeners.size() - 1; i >= 0; i--)
				if (listeners.get(i)[0].equals(key) && listeners.get(i)[1] == listener) listeners.remove(i);
		}
	}
}

/* Small replacement for the maker's torn.prefs library: a listener of a preference's changes. */
package torn.prefs;

public interface PreferenceChangeListener {
	void preferenceChange(PreferenceChangeEvent e);
}

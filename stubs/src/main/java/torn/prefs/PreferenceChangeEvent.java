/* Small replacement for the maker's torn.prefs library: a preference that changed. */
package torn.prefs;

public class PreferenceChangeEvent {
	private final String key;

	public PreferenceChangeEvent(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}

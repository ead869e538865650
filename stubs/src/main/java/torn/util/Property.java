/* Small replacement for the maker's torn.util library: a key and its value, as an action takes them. */
package torn.util;

public class Property {
	public final String key;
	public final Object value;

	public Property(String key, Object value) {
		this.key = key;
		this.value = value;
	}
}

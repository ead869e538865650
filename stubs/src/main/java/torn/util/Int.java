/* Small replacement for the maker's torn.util library: a mutable int box. */
package torn.util;

public class Int {
	public int value;

	public Int(int value) {
		this.value = value;
	}
}

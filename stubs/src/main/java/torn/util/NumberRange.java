/* Small replacement for the maker's torn.util library: the bounds a number may take (null: none). */
package torn.util;

public class NumberRange {
	public final Number min;
	public final Number max;

	public NumberRange(Number min, Number max) {
		this.min = min;
		this.max = max;
	}
}

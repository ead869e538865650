/* Small replacement for the maker's torn.util library: a refused change. */
package torn.util;

public class VetoException extends Exception {

	public VetoException(String message) {
		super(message);
	}
}

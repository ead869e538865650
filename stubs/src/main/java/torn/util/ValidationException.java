/* Small replacement for the maker's torn.util library: contents that do not validate. */
package torn.util;

public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}

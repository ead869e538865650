/* Small replacement for the maker's torn.util library: a file of a wrong format. */
package torn.util;

public class FileFormatException extends Exception {

	public FileFormatException(String message) {
		super(message);
	}
}

/* Small replacement for the maker's torn.debug library: the cause an error started from. */
package torn.debug;

public class BugReport {

	public static Throwable getSourceCause(Throwable error) {
		while (error.getCause() != null && error.getCause() != error)
			error = error.getCause();
		return error;
	}
}

package palio.application.util;

/** The text shown to the user for an error. */
public class ErrorTranslator {

	public static String getErrorMessage(Throwable error) {
		String message = error.getMessage();
		if (message == null && error.getCause() != null && error.getCause() != error) return getErrorMessage(error.getCause());
		return message != null ? message : error.getClass().getSimpleName();
	}
}

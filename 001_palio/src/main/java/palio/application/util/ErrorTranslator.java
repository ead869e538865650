package palio.application.util;

/** The text shown to the user for an error, with its causes' messages (a database's own text among them). */
public class ErrorTranslator {

	public static String getErrorMessage(Throwable error) {
		String message = error.getMessage();
		if (message == null && error.getCause() != null && error.getCause() != error) return getErrorMessage(error.getCause());
		message = message != null ? message : error.getClass().getSimpleName();
		for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause())
			if (cause.getMessage() != null && !message.contains(cause.getMessage())) message += "\n" + cause.getMessage();
		return message;
	}
}

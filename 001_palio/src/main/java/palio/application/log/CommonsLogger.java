package palio.application.log;

import java.util.logging.Logger;

/** The loggers of the application framework (java.util.logging). */
public class CommonsLogger {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}

package palio.application.log;

/** Reports passed to log records as their parameter. */
public class Reports {

	/** A report of a fixed text. */
	public static Object createStaticReport(final String text) {
		return new Object() {
			public String toString() {
				return text;
			}
		};
	}
}

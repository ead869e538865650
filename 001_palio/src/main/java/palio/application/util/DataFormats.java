/*
 * Two shared formats: a day as yyyy-MM-dd, and a day with 24-hour hours and minutes.
 */
package palio.application.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class DataFormats {
	public static final DateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	public static final DateFormat shortTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
}

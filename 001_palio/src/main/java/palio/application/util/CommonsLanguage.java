package palio.application.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The texts of the application framework (CommonsLanguage*.properties); a missing key gives itself. */
public class CommonsLanguage {
	private static final ResourceBundle texts = ResourceBundle.getBundle("palio.application.util.CommonsLanguage");

	public static String getText(String key) {
		try {
			return texts.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}

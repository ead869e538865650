package solvitix.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The Designer's texts (Language*.properties), {0}, {1} replaced by the arguments; a missing key gives itself. */
public class Language {
	private static final ResourceBundle texts = ResourceBundle.getBundle("solvitix.util.Language");

	public static String getText(String key, String... arguments) {
		String text;
		try {
			text = texts.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
		return arguments.length == 0 ? text : MessageFormat.format(text, (Object[]) arguments);
	}
}

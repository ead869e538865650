/* Small replacement for the maker's torn.util library: text helpers. */
package torn.util;

import java.util.ArrayList;

public class TextUtils {

	/** The parts of the text between the separators, empty ones too. */
	public static String[] split(String text, char separator) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i; (i = text.indexOf(separator, start)) >= 0; start = i + 1)
			parts.add(text.substring(start, i));
		parts.add(text.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}

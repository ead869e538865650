/* Small replacement for the maker's torn.editor library: splits a text into tokens of named styles. */
package torn.editor.syntax;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tokenizer {
	private final String[] styles;
	private final Pattern pattern;

	/** Each style's regular expression (without groups); where several match, the first wins. */
	public Tokenizer(String[] styles, String[] expressions, int flags) {
		this.styles = styles;
		pattern = Pattern.compile("(" + String.join(")|(", expressions) + ")", flags);
	}

	/** Calls the handler with the start, end and style of each token of the text. */
	public void tokenize(CharSequence text, TokenHandler handler) {
		Matcher matcher = pattern.matcher(text);
		while (matcher.find())
			for (int i = 0; i < styles.length; i++)
				if (matcher.group(i + 1) != null) handler.token(matcher.start(), matcher.end(), styles[i]);
	}

	public interface TokenHandler {
		void token(int start, int end, String style);
	}
}

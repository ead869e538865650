/*
 * Builds what a code editor needs for highlighting: a style context whose named styles all derive
 * from a monospaced default, a tokenizer for SQL text, and a plain styled editor kit. The
 * tokenizer's four type names are the same four names as the styles added to the context.
 */
package solvitix.editor.features;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.text.EditorKit;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;

import torn.editor.syntax.Tokenizer;
import torn.prefs.Preferences;
import torn.util.Disposables;

/** The styles and tokenizers of the code editors. */
public class SyntaxHighlightingFeature {

	/** The styles keyword, comment, string and number over a monospaced default. */
	public static StyleContext createStyleContext(Preferences syntax, Preferences text, Disposables disposables) {
		StyleContext context = new StyleContext();
		Style base = context.getStyle(StyleContext.DEFAULT_STYLE);
		StyleConstants.setFontFamily(base, "Monospaced");
		// Each style's parent is the default style, so every one inherits the Monospaced family
		// set just above and changes only its weight or colour.
		StyleConstants.setBold(context.addStyle("keyword", base), true);
		StyleConstants.setForeground(context.addStyle("comment", base), Color.GRAY);
		StyleConstants.setForeground(context.addStyle("string", base), new Color(0, 128, 0));
		StyleConstants.setForeground(context.addStyle("number", base), Color.BLUE);
		return context;
	}

	public static Tokenizer getPLSQLTokenizer() {
		return new Tokenizer(new String[] {"comment", "string", "number", "keyword"}, new String[] {
			"--[^\\n]*|/\\*(?:.|\\n)*?\\*/",
			"'(?:[^']|'')*'",
			"\\b\\d+(?:\\.\\d+)?\\b",
			"\\b(?:select|from|where|and|or|not|in|is|null|like|between|as|order|group|by|having|insert|into|values|update|set|"
				+ "delete|create|drop|alter|table|view|index|join|inner|outer|left|right|on|union|all|distinct|case|when|then|else|"
				+ "end|begin|declare|procedure|function|return|exists|commit|rollback)\\b"}, Pattern.CASE_INSENSITIVE);
	}

	public static EditorKit createEditorKit() {
		return new StyledEditorKit();
	}
}

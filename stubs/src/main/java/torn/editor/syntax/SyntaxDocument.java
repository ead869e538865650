/* Small replacement for the maker's torn.editor library: a document whose tokens take their styles of a style context. */
package torn.editor.syntax;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

public class SyntaxDocument extends DefaultStyledDocument {
	private final StyleContext styles;
	private final Tokenizer tokenizer;

	public SyntaxDocument(StyleContext styles, Tokenizer tokenizer) {
		super(styles);
		this.styles = styles;
		this.tokenizer = tokenizer;
	}

	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		super.insertString(offset, text, attributes);
		highlight();
	}

	public void remove(int offset, int length) throws BadLocationException {
		super.remove(offset, length);
		highlight();
	}

	private void highlight() throws BadLocationException {
		setCharacterAttributes(0, getLength(), styles.getStyle(StyleContext.DEFAULT_STYLE), true);
		tokenizer.tokenize(getText(0, getLength()), (start, end, style) -> setCharacterAttributes(start, end - start, styles.getStyle(style), true));
	}
}

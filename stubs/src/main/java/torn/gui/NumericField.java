/* Small replacement for the maker's torn.gui library: a text field of a number of a given class. */
package torn.gui;

import javax.swing.JTextField;

public class NumericField extends JTextField {
	private final Class numberClass;

	public NumericField(Class numberClass, int columns) {
		super(Math.max(columns, 8));
		this.numberClass = numberClass;
	}

	/** The number typed, null when empty or not a number (or, when strict, an exception). */
	public Object getValue(boolean strict) {
		String text = getText().trim();
		if (text.length() == 0) return null;
		try {
			return numberClass.getConstructor(String.class).newInstance(text);
		} catch (Exception e) {
			if (strict) throw new NumberFormatException(text);
			return null;
		}
	}

	public void setValue(Number value) {
		setText(value != null ? value.toString() : "");
	}
}

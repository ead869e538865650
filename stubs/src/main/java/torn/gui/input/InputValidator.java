/* Small replacement for the maker's torn.gui library: a check of an input before the dialog closes. */
package torn.gui.input;

public interface InputValidator {
	boolean validate(InputElement element);
}

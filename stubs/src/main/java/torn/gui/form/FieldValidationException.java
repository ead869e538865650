/* Small replacement for the maker's torn.gui library: a field's value that does not validate. */
package torn.gui.form;

import torn.util.ValidationException;

public class FieldValidationException extends ValidationException {

	public FieldValidationException(String message) {
		super(message);
	}
}

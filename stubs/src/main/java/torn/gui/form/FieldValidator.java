/* Small replacement for the maker's torn.gui library: a check of a field's value. */
package torn.gui.form;

public interface FieldValidator {
	void validate(FormField field) throws FieldValidationException;
}

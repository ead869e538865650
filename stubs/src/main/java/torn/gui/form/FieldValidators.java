/* Small replacement for the maker's torn.gui library: the common field checks. */
package torn.gui.form;

public class FieldValidators {

	public static FieldValidator notNull() {
		return new FieldValidator() {
			public void validate(FormField field) throws FieldValidationException {
				Object value = field.getValue();
				if (value == null || "".equals(value))
					throw new FieldValidationException(field.getLabel() + ": a value is required");
			}
		};
	}

	public static FieldValidator maxChars(final int max) {
		return new FieldValidator() {
			public void validate(FormField field) throws FieldValidationException {
				Object value = field.getValue();
				if (value != null && value.toString().length() > max)
					throw new FieldValidationException(field.getLabel() + ": at most " + max + " characters");
			}
		};
	}
}

/* Small replacement for the maker's torn.gui library: a change of a form's field (or of all, ALL_FIELDS). */
package torn.gui.form;

public class FormEvent {
	public static final Object ALL_FIELDS = "ALL_FIELDS";

	private final Object fieldId;
	private final boolean userAction;

	public FormEvent(Object fieldId, boolean userAction) {
		this.fieldId = fieldId;
		this.userAction = userAction;
	}

	public Object getFieldId() {
		return fieldId;
	}

	public boolean isUserAction() {
		return userAction;
	}
}

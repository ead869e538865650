/* Small replacement for the maker's torn.gui library: input elements of common components. */
package torn.gui.input;

import java.awt.Component;

import torn.gui.form.Form;
import torn.gui.form.StandardForm;

public class InputElements {

	/** The form as an input; its value is the form itself. */
	public static InputElement createFormInput(final Form form) {
		return new InputElement() {
			public Object getValue() {
				return form;
			}

			public void setValue(Object value) {
			}

			public Component getComponent() {
				return form.getPane();
			}

			public void focus() {
				if (form instanceof StandardForm) ((StandardForm) form).focusDefaultField();
			}
		};
	}
}

/* Small replacement for the maker's torn.gui library: what an input dialog asks for. */
package torn.gui.input;

import java.awt.Component;

public interface InputElement {
	Object getValue();

	void setValue(Object value);

	Component getComponent();

	void focus();
}

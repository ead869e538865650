/* Small replacement for the maker's torn.gui library: a form of fields, each under an id. */
package torn.gui.form;

import java.util.Collection;

import javax.swing.JComponent;

public interface Form {
	Object getField(Object id);

	void setField(Object id, Object value);

	/** Sets the field as though the user had typed it (listeners see a user action). */
	void setFieldAsUser(Object id, Object value);

	/** The ids of the fields. */
	Collection getFields();

	JComponent getPane();

	void setEnabled(boolean enabled);

	void addFormListener(FormListener listener);

	void clear();

	/** Sets the fields of the data (field id -> value) it holds. */
	void importData(java.util.Map data);
}

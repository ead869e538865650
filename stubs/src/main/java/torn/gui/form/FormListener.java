/* Small replacement for the maker's torn.gui library: a listener of a form's fields. */
package torn.gui.form;

public interface FormListener {
	void fieldAdded(FormEvent e);

	void dataChanged(FormEvent e);
}

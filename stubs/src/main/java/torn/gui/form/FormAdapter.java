/* Small replacement for the maker's torn.gui library: a form listener doing nothing. */
package torn.gui.form;

public class FormAdapter implements FormListener {
	public void fieldAdded(FormEvent e) {
	}

	public void dataChanged(FormEvent e) {
	}
}

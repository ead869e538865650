/* Small replacement for the maker's torn.gui library: a field as its validators see it. */
package torn.gui.form;

public interface FormField {
	Object getId();

	String getLabel();

	Object getValue();
}

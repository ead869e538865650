/* Small replacement for the maker's torn.delegate library: told of an object the user selected. */
package torn.delegate;

public interface SelectionDelegate {
	void objectSelected(Object object);
}

/* Small replacement for the maker's torn.delegate library: gives a value. */
package torn.delegate;

public interface Getter {
	Object get();
}

/* Small replacement for the maker's torn.util library: something to release. */
package torn.util;

public interface Disposable {
	void dispose();
}

/* Small replacement for the maker's torn.util library: collection helpers. */
package torn.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class CollectionUtils {

	/** The union of two collections: the elements of a, then those of b not in a. */
	public static Collection sum(Collection a, Collection b) {
		Collection result = new LinkedHashSet(a);
		result.addAll(b);
		return result;
	}
}

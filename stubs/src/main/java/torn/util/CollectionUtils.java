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

	/** The elements of a, then those of b. */
	public static Object[] join(Object[] a, Object[] b) {
		Object[] result = new Object[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}

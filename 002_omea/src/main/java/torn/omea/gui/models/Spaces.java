/*
 * Provides ready-made ObjectSpace instances, each pairing a membership test (isValid) with the
 * class its members share (commonClass). Three constants cover any object, non-null objects and
 * null alone, and factory methods build spaces for one value, a Java class, an OmeaPool or
 * strings. javaClass and omeaPool keep one space per key in static HashMaps, so repeated calls
 * with the same key return the same instance.
 */
package torn.omea.gui.models;

import java.util.HashMap;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;

@SuppressWarnings({"unchecked"})
public class Spaces {

	public static final ObjectSpace anything = new ObjectSpace() {
		public boolean isValid(Object object) {
			return true;
		}

		public Class commonClass() {
			return Object.class;
		}
	};

	public static final ObjectSpace existing = new ObjectSpace() {
		public boolean isValid(Object object) {
			return object != null;
		}

		public Class commonClass() {
			return Object.class;
		}
	};

	public static final ObjectSpace onlyNull = new ObjectSpace() {
		public boolean isValid(Object object) {
			return object == null;
		}

		public Class commonClass() {
			return Object.class;
		}
	};

	// Membership is tested with equals, and a null pattern matches only null; commonClass is the
	// pattern's runtime class, so singleton("a") reports String.class.
	public static ObjectSpace singleton(final Object pattern) {
		return new ObjectSpace() {
			public boolean isValid(Object object) {
				return pattern == null ? object == null : pattern.equals(object);
			}

			public Class commonClass() {
				return pattern == null ? Object.class : pattern.getClass();
			}
		};
	}

	// Entries are added on the first request for a class and never removed here.
	private static final HashMap<Class,ObjectSpace> cacheJavaClassSpace = new HashMap<Class,ObjectSpace>();
	public static ObjectSpace javaClass(final Class clazz) {
		ObjectSpace space = cacheJavaClassSpace.get(clazz);
		if (space == null) {
			space = new ObjectSpace() {
				public boolean isValid(Object object) {
					// isInstance is false for null, so null never belongs to a class space.
					return clazz.isInstance(object);
				}

				public Class commonClass() {
					return clazz;
				}
			};
			cacheJavaClassSpace.put(clazz, space);
		}
		return space;
	}

	// One OmeaPoolSpace is built per pool, with pools matched by the map's equals and hashCode.
	private static final HashMap<OmeaPool,OmeaPoolSpace> cacheOmeaPoolSpace = new HashMap<OmeaPool,OmeaPoolSpace>();
	public static ObjectSpace omeaPool(OmeaPool pool) {
		OmeaPoolSpace space = cacheOmeaPoolSpace.get(pool);
		if (space == null) {
			space = new OmeaPoolSpace(pool);
			cacheOmeaPoolSpace.put(pool, space);
		}
		return space;
	}

	public static ObjectSpace string() {
		// Shares the javaClass cache entry for String.
		return javaClass(String.class);
	}

}

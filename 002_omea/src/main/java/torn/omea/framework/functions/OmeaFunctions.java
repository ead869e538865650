package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

/**
 * Factory of the standard functions: the object itself, its key, attributes,
 * references, dotted reference paths and fixed values.
 */
public class OmeaFunctions {

	/** The id of the object itself. */
	public static OmeaIdFunction self(OmeaPool pool) {
		return new OmeaId(pool);
	}

	/** The key of the object of a simple pool. */
	public static OmeaFunctionModel key(OmeaPool pool) {
		return new KeyOfSimpleObjectId(self(pool));
	}

	public static Attribute attribute(OmeaPool pool, String slot) {
		return new Attribute(self(pool), slot);
	}

	public static Attribute attribute(String slot, OmeaIdFunction source) {
		return new Attribute(source, slot);
	}

	public static Reference reference(OmeaPool pool, String slot) {
		return new Reference(self(pool), slot);
	}

	public static Reference reference(String slot, OmeaIdFunction source) {
		return new Reference(source, slot);
	}

	public static FixedValue fixed(Object value) {
		return new FixedValue(value);
	}

	/** The object reached by following the dotted reference slots, e.g. "type.parent". */
	public static Reference path(OmeaPool pool, String path) {
		return (Reference)follow(self(pool), path.split("\\."), 0);
	}

	/** The attribute named by the last part of the dotted path, of the object reached by the other parts, e.g. "version.name". */
	public static Attribute pathToAttribute(OmeaPool pool, String path) {
		String[] slots = path.split("\\.");
		return new Attribute(follow(self(pool), slots, 1), slots[slots.length - 1]);
	}

	private static OmeaIdFunction follow(OmeaIdFunction source, String[] slots, int skipAtEnd) {
		for (int i = 0; i < slots.length - skipAtEnd; i++)
			source = new Reference(source, slots[i]);
		return source;
	}
}

/*
 * The objects version of PoolParts: it inserts an object call built from the chosen object's
 * simple key, so key 42 gives "$object(42)".
 */
package solvitix.parts;

import solvitix.project.Session;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;

/** Inserts the call of an object: $object(id). */
public class ObjectParts extends PoolParts {
	public ObjectParts(Session session, TextInsertable target) {
		super(session, target, "objects", "cool/objects.gif");
	}

	protected String reference(OmeaObject item) {
		return "$object(" + ((SimplePool.Id) item.getId()).getKey() + ")";
	}
}

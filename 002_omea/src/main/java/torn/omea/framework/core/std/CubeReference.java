/*
 * Reference slot that keeps the target object's id in its own cell of a CubeObject's data. The
 * cell index is reserved from the pool at construction, and reads cast the stored value back to
 * OmeaObjectId.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

/**
 * Reference kept (as the target's id) in its own cell of a {@link CubeObject}'s slot data.
 */
class CubeReference extends ObjectReference {

	private final StandardPool pool;
	private final String slot;
	private final StandardPool target;
	private final boolean readonly;
	private final int index;

	public CubeReference(StandardPool pool, String slot, StandardPool target, boolean readonly) {
		this.pool = pool;
		this.slot = slot;
		this.target = target;
		this.readonly = readonly;
		// Each construction reserves another cell through getExclusiveCubeSlot.
		this.index = pool.getExclusiveCubeSlot();
	}

	public OmeaPool getPool() {
		return pool;
	}

	public String getSlot() {
		return slot;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public OmeaPool getRefencedPool() {
		return target;
	}

	public OmeaObjectId getReference(OmeaObject object) {
		// Both the object and the stored value are cast, so a non-CubeObject or a cell holding
		// another type throws ClassCastException.
		return (OmeaObjectId)((CubeObject)object).getCubeData(index);
	}

	public void setReference(OmeaObject object, OmeaObjectId reference) {
		((CubeObject)object).setCubeData(index, reference);
	}
}

/*
 * Attribute slot whose value sits in its own cell of a CubeObject's data. The cell index is
 * reserved from the pool when the attribute is built, and reads and writes go through getCubeData
 * and setCubeData at that index.
 */
package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;

/**
 * Attribute kept in its own cell of a {@link CubeObject}'s slot data.
 */
class CubeAttribute extends ObjectAttribute {

	private final StandardPool pool;
	private final String slot;
	private final Class clazz;
	private final boolean readonly;
	private final int index;

	public CubeAttribute(StandardPool pool, String slot, Class clazz, boolean readonly) {
		this.pool = pool;
		this.slot = slot;
		this.clazz = clazz;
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

	public Class getAttributeClass() {
		return clazz;
	}

	/**
	 * The object is cast to CubeObject, so objects of any other class fail with
	 * ClassCastException.
	 */
	public Object getValue(OmeaObject object) {
		return ((CubeObject)object).getCubeData(index);
	}

	public void setValue(OmeaObject object, Object value) {
		((CubeObject)object).setCubeData(index, value);
	}
}

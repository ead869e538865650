package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaPool;

/**
 * Handler of one slot (attribute or reference) of the objects of a StandardPool.
 */
public interface ObjectSlot {

	OmeaPool getPool();

	String getSlot();

	/**
	 * True when this slot's value may not be changed.
	 */
	boolean isReadonly();
}

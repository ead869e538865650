package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;

/**
 * Handler reading and writing one attribute slot of the objects of a StandardPool.
 */
public abstract class ObjectAttribute implements ObjectSlot {

	public abstract Class getAttributeClass();

	public abstract Object getValue(OmeaObject object);

	public abstract void setValue(OmeaObject object, Object value);
}

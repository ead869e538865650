package torn.omea.framework.core.std;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/**
 * Handler reading and writing one reference slot of the objects of a StandardPool.
 */
public abstract class ObjectReference implements ObjectSlot {

	public abstract OmeaPool getRefencedPool();

	public abstract OmeaObjectId getReference(OmeaObject object);

	public abstract void setReference(OmeaObject object, OmeaObjectId target) throws OmeaException;
}

/*
 * Follows one named reference slot from the object that another id function picks out. The source
 * function `exp` gives an object id, the context loads that object, and the id stored in its slot
 * is the result; a null id from the source gives null. The cached variants read through
 * `getCached(id, true)` and the others through `get`, and the traced variants report the object
 * that was read to the tracer. `updateResult` writes the slot through an editable context instead.
 * Since the source is itself an id function, references can chain into paths.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class Reference implements OmeaIdFunction, Serializable {
	static final long serialVersionUID = -1683615395071473215L;

	private final OmeaIdFunction exp;
	private final String slot;

	public OmeaIdFunction getSource() { return exp; }
	public String getSlot() { return slot; }

	public Reference(OmeaIdFunction exp, String slot) {
		this.exp = exp;
		this.slot = slot;

		// These checks run only when assertions are enabled: the source must yield object ids, and
		// its result pool must declare the slot as a reference.
		assert exp.getResultClass().isAssignableFrom(OmeaObjectId.class);
		assert exp.getResultPool().isReference(slot);
	}

	public Class getResultClass() { return OmeaObjectId.class; }

	public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
			throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
		id = (OmeaObjectId) exp.getCachedResult(context, id, tracer);
		if (id == null)
			return null;
		OmeaObject ret = context.getCached(id, true);
		OmeaObjectId retId = ret.getReference(slot);
		// The tracer gets the object whose slot was read, not the returned id.
		tracer.objectAccessed(id);
		return retId;
	}

	public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
		id = (OmeaObjectId) exp.getResult(context, id, tracer);
		if (id == null)
			return null;
		OmeaObject ret = context.get(id);
		OmeaObjectId retId = ret.getReference(slot);
		tracer.objectAccessed(id);
		return retId;
	}

	public boolean canBeUpdated() { return true; }

	public Object getCachedResult(OmeaContext context, OmeaObjectId id)
			throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
		id = (OmeaObjectId) exp.getCachedResult(context, id);
		if (id == null)
			return null;
		OmeaObject ret = context.getCached(id, true);
		return ret.getReference(slot);
	}

	public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
		id = (OmeaObjectId) exp.getResult(context, id);
		if (id == null)
			return null;
		OmeaObject ret = context.get(id);
		return ret.getReference(slot);
	}

	/**
	 * The target is resolved uncached through the source; an editable context and a non-null
	 * target are required, otherwise an OmeaException is thrown.
	 */
	public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
		if (!(context instanceof EditableContext))
			throw new OmeaException("Context is not editable");
		id = (OmeaObjectId) exp.getResult(context, id);
		if (id == null)
			throw new OmeaException("Target does not present");
		((EditableContext) context).getEditable(id).setReference(slot, (OmeaObjectId) value);
	}

	public String toString() {
		// A bare OmeaId source prints only the slot name; any other source is prefixed, giving
		// text like "a.slot".
		if (exp instanceof OmeaId)
			return slot;
		return exp.toString() + '.' + slot;
	}

	public OmeaPool getPool() { return exp.getPool(); }
	/**
	 * The result pool is the pool that this slot points to within the source's result pool.
	 */
	public OmeaPool getResultPool() { return exp.getResultPool().getReferencedPool(slot); }
}

/*
 * A constant id function: every evaluation ignores the context and the incoming id and returns the
 * id given at construction, and it cannot be updated.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

public class FixedOmeaId implements OmeaIdFunction, Serializable {
	static final long serialVersionUID = -8995009030643648299L;
	private final OmeaObjectId id;

	public OmeaObjectId getId() { return id; }

	public FixedOmeaId(OmeaObjectId id) { this.id = id; }

	public OmeaPool getResultPool() { return id.getPool(); }

	public Class getResultClass() { return OmeaObjectId.class; }

	/**
	 * The parameter named id shadows the field, so this.id is needed to return the stored id.
	 */
	public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException { return this.id; }

	public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException { return this.id; }

	/**
	 * The tracer is not notified, since no object is read.
	 */
	public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaObjectUnavailableException { return this.id; }

	public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException { return this.id;	}
	public boolean canBeUpdated() { return false; }

	public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
		throw new OmeaException("Following operation is not supported");
	}

	/**
	 * Reports no pool; the pool of the held id is reached through getResultPool instead.
	 */
	public OmeaPool getPool() {
		return null;
	}

	public String toString() {
		return id.toString();
	}
}

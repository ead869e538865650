/*
 * The identity id function for one pool: every evaluation returns the incoming id unchanged, with
 * no context lookup and no tracer call. Both getPool and getResultPool return the pool given at
 * construction, and updates are refused.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.utils.QueryUtils;

public class OmeaId implements OmeaIdFunction, Serializable {
	static final long serialVersionUID = -6899169986174031547L;
	private final OmeaPool pool;

	public OmeaId(OmeaPool pool) { this.pool = pool; }

	public OmeaPool getPool() { return pool; }

	public Class getResultClass() { return OmeaObjectId.class; }

	/**
	 * Returning the argument makes this the starting point that other functions, such as
	 * Attribute, build on; Attribute prints a slot on it without a prefix.
	 */
	public Object getCachedResult(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException { return id; }

	public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException { return id; }

	public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaObjectUnavailableException { return id; }

	public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler) throws OmeaException { return id;	}

	public boolean canBeUpdated() { return false; }

	public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
		throw new OmeaException("Following operation is not supported");
	}

	public OmeaPool getResultPool() { return pool; }

	public String toString() {
		return QueryUtils.generateToString(this);
	}
}

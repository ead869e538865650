/*
 * Turns the id produced by a source id function into the key stored in that id. The source is
 * evaluated first. A null id yields null; any other id is cast to SimplePool.Id and its key is
 * returned, with no object fetched from the context. The tracer overloads still report the id as
 * accessed, and the function is read-only.
 */
package torn.omea.framework.functions;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.utils.QueryUtils;

public class KeyOfSimpleObjectId implements OmeaFunctionModel, Serializable {
	static final long serialVersionUID = 9161889500894031407L;

	private final OmeaIdFunction exp;

	public KeyOfSimpleObjectId(OmeaIdFunction exp) { this.exp = exp; }

	/**
	 * Assumes the source's result pool is a SimplePool; the result class is that pool's key class.
	 */
	public Class getResultClass() { return ((SimplePool) exp.getResultPool()).getKeyClass(); }

	public Object getCachedResult(OmeaContext context, OmeaObjectId id)
			throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
		id = (OmeaObjectId) exp.getCachedResult(context, id);
		if (id == null)
			return null;
		// The cast requires ids from a SimplePool; an id of any other kind fails here with a
		// ClassCastException.
		return ((SimplePool.Id) id).getKey();
	}

	public Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException {
		id = (OmeaObjectId) exp.getResult(context, id);
		if (id == null)
			return null;
		return ((SimplePool.Id) id).getKey();
	}

	public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer handler)
			throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
		id = (OmeaObjectId) exp.getCachedResult(context, id, handler);
		if (id == null)
			return null;
		// Reached only for a non-null id; reading the key counts as an access of that id even
		// though no object is loaded.
		handler.objectAccessed(id);
		return ((SimplePool.Id) id).getKey();
	}

	public Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
		id = (OmeaObjectId) exp.getResult(context, id, tracer);
		if (id == null)
			return null;
		tracer.objectAccessed(id);
		return ((SimplePool.Id) id).getKey();
	}

	public boolean canBeUpdated() { return false; }

	public void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException {
		throw new OmeaException("Following operation is not supported");
	}

	public OmeaPool getPool() {	return exp.getPool(); }

	public String toString() { return QueryUtils.generateToString(this); }
}

/*
 * Inverts another query by forwarding each evaluation to the matching variant and negating the
 * result. Exceptions from the inner query pass through unchanged, so a failed evaluation produces
 * no negated answer.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class Negative implements Query, Serializable
{
	final static long serialVersionUID = 8459041607154224872L;

	public Query getA()
	{
		return query;
	}

	private final Query query;

	public Negative(Query query)
	{
		this.query = query;
	}

	public boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException
	{
		return !query.fits(context, id);
	}

	/**
	 * Where the inner cached query answers false for a missing object, this returns true. For
	 * example, Negative(IsNotNull(exp)) evaluated through fitsCached on a nonexistent id yields
	 * true.
	 */
	public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return !query.fitsCached(context, id);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		return !query.fits(context, id, tracer);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		return !query.fitsCached(context, id, tracer);
	}

	public OmeaPool getPool()
	{
		// The pool is taken from the wrapped query.
		return query.getPool();
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

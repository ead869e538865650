/*
 * Acts as a constant query that gives the same boolean, fixed at construction, for every object
 * id, ignoring the context and tracer. The pool it reports is exactly what the constructor
 * received, with no null check.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class FixedQuery implements Query, Serializable
{
	public FixedQuery(OmeaPool pool, boolean result)
	{
		this.pool = pool;
		this.result = result;
	}

	public boolean getResult()
	{
		return result;
	}

	public OmeaPool getPool()
	{
		return pool;
	}

	final static long serialVersionUID = -168130095367213690L;

	private final OmeaPool pool;
	private final boolean result;

	/**
	 * Never touches the context, so this variant declares no checked exception.
	 */
	public boolean fits(OmeaContext c, OmeaObjectId id)
	{
		return result;
	}

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return result;
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
	{
		return result;
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		return result;
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

/*
 * Combines two queries with logical AND over the same context and object id. Each fits variant
 * forwards to the matching variant of both sub-queries. Because && short-circuits, the second
 * query is neither evaluated nor able to throw once the first returns false.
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

public class Conjunction implements Query, Serializable
{
	final static long serialVersionUID = 1963420492505612812L;

	public Query getA()
	{
		return first;
	}

	public Query getB()
	{
		return second;
	}

	private final Query first, second;

	public Conjunction(Query first, Query second)
	{
		this.first = first;
		this.second = second;
	}


	/**
	 * The first query's pool wins, falling back to the second's only when the first returns null.
	 */
	public OmeaPool getPool()
	{
		OmeaPool pool = first.getPool();
		return (pool != null) ? pool : second.getPool();
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		return first.fits(c, id) && second.fits(c, id);
	}

	/**
	 * An unavailable object in the first query throws before the second is consulted, so the order
	 * of the operands matters.
	 */
	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return first.fitsCached(c, id) && second.fitsCached(c, id);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		return first.fits(context, id, tracer) && second.fits(context, id, tracer);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		return first.fitsCached(context, id, tracer) && second.fitsCached(context, id, tracer);
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

/*
 * Tests whether at least one object matching source is linked to the given id through the path
 * reference. Only the two-argument fits does real work: it asks the context to select objects
 * matching both source and the query Queries.refAccess builds from path and id, and reports
 * whether the result is non-empty. The cached variants always answer false, and the traced
 * uncached variant always throws.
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
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class ExistsQuery implements Query, Serializable
{
	final static long serialVersionUID = 1647823423956422028L;

	public Query getExistsQuery()
	{
		return source;
	}

	public Reference getPath()
	{
		return path;
	}

	private final Query source;
	private final Reference path;

	public ExistsQuery(Query source, Reference path)
	{
		this.source = source;
		this.path = path;
	}

	/**
	 * Uses path's result pool rather than path.getPool(), unlike the other queries in this
	 * package.
	 */
	public OmeaPool getPool()
	{
		return path.getResultPool();
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		// Only whether the selection has a first element matters; no element is ever read.
		return c.select(Queries.and(source, Queries.refAccess(path, id))).hasNext();
	}

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		return false;
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		throw new OmeaException("Following operation is not supported");
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		return false;
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

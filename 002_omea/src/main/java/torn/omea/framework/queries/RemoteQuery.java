/*
 * Query that follows a reference from the candidate object and applies an inner query to the
 * object the reference leads to. The constructor asserts that the reference's result pool equals
 * the inner query's pool, so the inner query receives ids of the pool it expects. The outer
 * query's pool is the reference's source pool. Cached and uncached variants differ in which lookup
 * they use and in how a missing target is handled.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class RemoteQuery implements Query, Serializable
{
	static final long serialVersionUID = 7489663659063059329L;

	private final Reference path;
	private final Query remote;

	public Reference getPath()
	{
		return path;
	}

	public Query getRemote()
	{
		return remote;
	}
	
	public RemoteQuery(Reference path, Query remote)
	{
		this.path = path;
		this.remote = remote;
		assert path.getResultPool().equals(remote.getPool());
	}

	public OmeaPool getPool()
	{
		return path.getPool();
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			// If the cached lookup reports that the target does not exist, the object simply does
			// not match. Any other failure, such as an unavailable object, is not caught here.
			return remote.fitsCached(context, (OmeaObjectId)path.getCachedResult(context, id));
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException
	{
		// Unlike the cached variant, nothing is caught here, so every exception from getResult,
		// including a missing target, reaches the caller.
		return remote.fits(context, (OmeaObjectId)path.getResult(context, id));
	}
	
	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		try
		{
			return remote.fitsCached(context, (OmeaObjectId)path.getCachedResult(context, id, tracer), tracer);
		}
		catch(OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		// The same tracer is passed both to the reference lookup and to the inner query, so
		// accesses made along the path and inside the inner query are reported to one tracer.
		return remote.fits(context, (OmeaObjectId)path.getResult(context, id, tracer), tracer);
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

/*
 * Matches an object whose reference path evaluates to null for it. The uncached variants compare
 * path's result with null and let failures propagate. The cached variants do the same on cached
 * results but answer false when the object does not exist, so a missing object is not counted as
 * having a null reference.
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

public class NullReference implements Query, Serializable
{
	public Reference getPath()
	{
		return path;
	}

	private final Reference path;

	public NullReference(Reference path)
	{
		this.path = path;
	}

	/**
	 * Uses the path's own pool, not its result pool.
	 */
	public OmeaPool getPool()
	{
		return path.getPool();
	}

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			return path.getCachedResult(c, id) == null;
		}
		catch (OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		return path.getResult(c, id) == null;
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		try
		{
			return path.getCachedResult(context, id, tracer) == null;
		}
		catch (OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		return path.getResult(context, id, tracer) == null;
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

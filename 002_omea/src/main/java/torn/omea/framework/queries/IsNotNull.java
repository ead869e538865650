/*
 * Matches an object when a function model yields a non-null value for it. The uncached variants
 * evaluate exp and let any OmeaException propagate. The cached variants read the cached result and
 * treat a nonexistent object as not matching. As a result, IsNotNull and NullReference both give
 * false for a missing object and are not complements there.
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
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public class IsNotNull implements Query, Serializable
{
	final static long serialVersionUID = 690744499422192239L;

	public OmeaFunctionModel getExpression()
	{
		return exp;
	}

	private final OmeaFunctionModel exp;

	public IsNotNull(OmeaFunctionModel exp)
	{
		this.exp = exp;
	}

	/**
	 * The pool is whatever exp reports, which may be null.
	 */
	public OmeaPool getPool()
	{
		return exp.getPool();
	}

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		try
		{
			return exp.getCachedResult(c, id) != null;
		}
		catch (OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		return exp.getResult(c, id) != null;
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		try
		{
			return exp.getCachedResult(context, id, tracer) != null;
		}
		catch (OmeaObjectDoesNotExistException e)
		{
			return false;
		}
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		return exp.getResult(context, id, tracer) != null;
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

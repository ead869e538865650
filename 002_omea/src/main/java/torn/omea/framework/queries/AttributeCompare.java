/*
 * Defines the skeleton of a query that compares two values computed for the same object: an
 * attribute on the left and a function model on the right. Each of the four fits variants
 * evaluates both sides for the given context and id, optionally through a tracer, then hands the
 * pair to fitsGeneric, which a subclass implements to decide the comparison. The cached variants
 * read only cached results and treat an object that does not exist as not matching.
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
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.utils.QueryUtils;

public abstract class AttributeCompare implements Query, Serializable
{
	protected AttributeCompare(Attribute left, OmeaFunctionModel right)
	{
		this.left = left;
		this.right = right;
	}

	public Attribute getLeft()
	{
		return left;
	}

	public OmeaFunctionModel getRight()
	{
		return right;
	}

	/**
	 * The left side's pool wins; the right side's pool is used only when the left one returns
	 * null.
	 */
	public OmeaPool getPool()
	{
		OmeaPool pool = left.getPool();
		return (pool != null) ? pool : right.getPool();
	}

	/**
	 * Receives the two evaluated values, either of which may be null, so each implementation
	 * decides how nulls compare.
	 */
	protected abstract boolean fitsGeneric(Object v1, Object v2);

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		Object v1, v2;
		try
		{
			v1 = left.getCachedResult(c, id);
			v2 = right.getCachedResult(c, id);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			return false;
		}
		return fitsGeneric(v1, v2);
	}

	/**
	 * Left is evaluated before right, so a failure on the left skips the right, and every
	 * OmeaException propagates.
	 */
	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		Object v1 = left.getResult(c, id);
		Object v2 = right.getResult(c, id);
		return fitsGeneric(v1, v2);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		Object v1, v2;
		try
		{
			v1 = left.getCachedResult(context, id, tracer);
			v2 = right.getCachedResult(context, id, tracer);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			return false;
		}
		return fitsGeneric(v1, v2);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		Object v1 = left.getResult(context, id, tracer);
		Object v2 = right.getResult(context, id, tracer);
		return fitsGeneric(v1, v2);
	}

	private final Attribute left;
	private final OmeaFunctionModel right;
	private static final long serialVersionUID = -8134682988904284634L;

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}

}

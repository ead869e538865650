/*
 * Matches an object when two references, evaluated from that same object, lead to equal results.
 * Each fits variant computes left and then right and compares them null-safely: two nulls match, a
 * single null does not, and otherwise left.equals(right) decides. The cached variants return false
 * when the object does not exist, while unavailable objects propagate.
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

public class IdentityBranching implements Query, Serializable
{
	final static long serialVersionUID = -9134675772942802142L;

	public Reference getLeft()
	{
		return left;
	}

	public Reference getRight()
	{
		return right;
	}

	public IdentityBranching(Reference left, Reference right)
	{
		this.left = left;
		this.right = right;
	}

	/**
	 * The left reference's pool wins, falling back to the right's only when the left one returns
	 * null.
	 */
	public OmeaPool getPool()
	{
		OmeaPool pool = left.getPool();
		return (pool != null) ? pool : right.getPool();
	}

	private final Reference left;
	private final Reference right;

	public boolean fitsCached(OmeaContext c, OmeaObjectId id) throws OmeaObjectUnavailableException
	{
		// These locals shadow the fields, so this.left and this.right are needed to reach the
		// references.
		Object left = null;
		Object right = null;
		try
		{
			left = this.left.getCachedResult(c, id);
			right = this.right.getCachedResult(c, id);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			return false;
		}
		// For example, null and null gives true, and null with a value gives false; a value with
		// null relies on equals returning false for a null argument.
		return (left != null) ? left.equals(right) : (right == null);
	}

	public boolean fits(OmeaContext c, OmeaObjectId id) throws OmeaException
	{
		// The uncached comparison lets any OmeaException from either reference propagate rather
		// than returning false.
		Object left = this.left.getResult(c, id);
		Object right = this.right.getResult(c, id);
		return (left != null) ? left.equals(right) : (right == null);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException
	{
		Object left = null;
		Object right = null;
		try
		{
			left = this.left.getCachedResult(context, id, tracer);
			right = this.right.getCachedResult(context, id, tracer);
		}
		catch (OmeaObjectDoesNotExistException ex)
		{
			return false;
		}
		return (left != null) ? left.equals(right) : (right == null);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException
	{
		Object left = this.left.getResult(context, id, tracer);
		Object right = this.right.getResult(context, id, tracer);
		return (left != null) ? left.equals(right) : (right == null);
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

package torn.omea.framework.queries;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;

/**
 * Factory of the standard queries.
 */
public class Queries
{
	/** The object with the given id. */
	public static Query is(OmeaObjectId id)
	{
		return new ObjectIdentity(id);
	}

	/** The objects with one of the given (non-empty) ids. */
	public static Query oneOf(Collection ids)
	{
		return new ObjectIdentities(ids);
	}

	public static Query all(OmeaPool pool)
	{
		return new FixedQuery(pool, true);
	}

	public static Query none(OmeaPool pool)
	{
		return new FixedQuery(pool, false);
	}

	public static Query and(Query a, Query b)
	{
		return new Conjunction(a, b);
	}

	public static Query not(Query query)
	{
		return new Negative(query);
	}

	/** The objects whose path leads to the given object. */
	public static Query refAccess(Reference path, OmeaObjectId id)
	{
		return new RemoteQuery(path, is(id));
	}

	/** The objects of the pool whose reference slot points to the given object. */
	public static Query refAccess(OmeaPool pool, String slot, OmeaObjectId id)
	{
		return refAccess(OmeaFunctions.reference(pool, slot), id);
	}

	/** The objects whose path leads to one of the given (non-empty) ids. */
	public static Query refAccessOneOf(Reference path, Collection ids)
	{
		return new RemoteQuery(path, oneOf(ids));
	}

	/** The objects of the pool whose reference slot is empty. */
	public static Query accessNull(OmeaPool pool, String slot)
	{
		return new NullReference(OmeaFunctions.reference(pool, slot));
	}

	public static Query isEqual(Attribute left, OmeaFunctionModel right)
	{
		return new IsEqual(left, right);
	}
}

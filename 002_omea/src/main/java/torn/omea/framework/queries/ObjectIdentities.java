/*
 * Query that matches an object id exactly when the id is in a given collection. All four fits
 * variants ignore the context and the tracer and answer by membership alone, so cached and
 * uncached checks always agree. The pool of the whole query is read from the collection's first
 * element.
 */
package torn.omea.framework.queries;

import java.io.Serializable;
import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class ObjectIdentities implements Query, Serializable
{
	static final long serialVersionUID = 8680181779828805531L;

	private final Collection ids;

	public Collection getIds()
	{
		return ids;
	}

	public ObjectIdentities(Collection ids)
	{
		this.ids = ids;
		// getPool reads the first element, so an empty collection would make its iterator throw;
		// this check runs only when assertions are enabled.
		assert !ids.isEmpty();
	}

	public OmeaPool getPool()
	{
		return ((OmeaObjectId)ids.iterator().next()).getPool();
	}

	public boolean fits(OmeaContext context, OmeaObjectId id)
	{
		return ids.contains(id);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id)
	{
		return ids.contains(id);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
	{
		return ids.contains(id);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
	{
		return ids.contains(id);
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

/*
 * Query that matches a single object id. Every fits variant compares the candidate with the stored
 * id through equals, ignoring context and tracer. The query's pool is the pool of that stored id.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class ObjectIdentity implements Query, Serializable
{
	static final long serialVersionUID = -3056664246149563241L;

	private final OmeaObjectId id;

	public OmeaObjectId getId()
	{
		return id;
	}

	public ObjectIdentity(OmeaObjectId object)
	{
		id = object;
	}

	public OmeaPool getPool()
	{
		return id.getPool();
	}

	public boolean fits(OmeaContext context, OmeaObjectId id)
	{
		// The parameter shadows the field, so this.id is the stored id and the bare id is the
		// candidate being tested.
		return this.id.equals(id);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id)
	{
		return this.id.equals(id);
	}

	public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
	{
		return this.id.equals(id);
	}

	public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
	{
		return this.id.equals(id);
	}

	public String toString()
	{
		return QueryUtils.generateToString(this);
	}
}

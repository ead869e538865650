/*
 * A condition tested on single object ids of one pool. The fits variants may throw any
 * OmeaException, while the fitsCached variants throw only OmeaObjectUnavailableException; each
 * kind also comes in a form that takes an AccessionTracer.
 */
package torn.omea.framework.core;

import java.io.Serializable;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;

/**
 * A condition on the objects of one pool.
 */
public interface Query extends Serializable
{
  OmeaPool getPool();

  boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException;

  boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException;

  boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException;

  boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
    throws OmeaObjectUnavailableException;
}

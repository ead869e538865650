/*
 * A value computed from an object of a pool. It can be read from a context either through
 * getResult or, using cached data only, through getCachedResult, and each read comes in a form
 * that records accesses through an AccessionTracer. canBeUpdated tells whether the value can be
 * written back with updateResult.
 */
package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;

/**
 * A value computed from an object of a pool.
 */
public interface OmeaFunctionModel
{
  Class getResultClass();

  Object getCachedResult(OmeaContext context, OmeaObjectId id)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

  Object getResult(OmeaContext context, OmeaObjectId id) throws OmeaException;

  Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

  Object getResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException;

  boolean canBeUpdated();

  void updateResult(OmeaContext context, OmeaObjectId id, Object value) throws OmeaException;

  OmeaPool getPool();
}

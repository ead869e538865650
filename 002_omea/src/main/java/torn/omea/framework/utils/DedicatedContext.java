/*
 * Wraps another OmeaContext and forwards every call unchanged to it, so subclasses can override
 * selected methods and leave the rest to the wrapped context. The wrapped context is fixed at
 * construction and is the only state. Lookups, queries, transactions, metadata and listener
 * registration all return whatever the wrapped context returns or throws, with no caching or
 * checks here.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * Context wrapping another OmeaContext.
 * All methods are unconditionally redirected to the contained OmeaContext object.
 */
public class DedicatedContext implements OmeaContext
{


//Property: isOpen ==============================================================


  public boolean isOpen()
  {
    return master.isOpen();
  }

//Constructor ==============================================================

  protected DedicatedContext(OmeaContext master)
  {
    this.master = master;
  }


//Property: context implementation ===============================================

  public void addContextListener(ContextListener l)
  {
    master.addContextListener(l);
  }

  public void removeContextListener(ContextListener l)
  {
    master.removeContextListener(l);
  }

  /**
   * The transaction comes from the master, so it is isolated against the master's data rather than
   * against this wrapper.
   */
  public IsolatedContext createTransaction() throws OmeaException
  {
    return master.createTransaction();
  }

  public OmeaObject get(OmeaObjectId id) throws OmeaException
  {
    return master.get(id);
  }

  public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
  {
    return master.get(id, errorIfNone);
  }

  public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
  {
    return master.getCached(id);
  }

  public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
  {
    return master.getCached(id, errorIfNone);
  }

  /**
   * Asynchronous lookup: the result reaches the monitor from the master rather than being
   * returned.
   */
  public void getLater(OmeaObjectId id, QueryMonitor monitor)
  {
    master.getLater(id, monitor);
  }

  public ContextMetaData getMetaData()
  {
    return master.getMetaData();
  }

  public QueryResult select(Query query)
  {
    return master.select(query);
  }

  /**
   * The limit is passed through untouched; how the master treats zero or negative values decides
   * the result.
   */
  public QueryResult select(Query query, int maxAllowed)
  {
    return master.select(query, maxAllowed);
  }

  public void selectLater(Query query, QueryMonitor monitor)
  {
    master.selectLater(query, monitor);
  }

//Task: properties ============================================================

  private final OmeaContext master;
}

package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

/**
 * Access to the objects of a context: reading, querying, transactions and change notices.
 * get blocks; getCached never blocks and throws OmeaObjectUnavailableException for objects
 * not known yet; getLater and selectLater answer through a QueryMonitor.
 */
public interface OmeaContext
{
  boolean isOpen();

  void addContextListener(ContextListener l);

  void removeContextListener(ContextListener l);

  IsolatedContext createTransaction() throws OmeaException;

  OmeaObject get(OmeaObjectId id) throws OmeaException;

  OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;

  OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException;

  OmeaObject getCached(OmeaObjectId id, boolean errorIfNone)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

  void getLater(OmeaObjectId id, QueryMonitor monitor);

  ContextMetaData getMetaData();

  QueryResult select(Query query);

  QueryResult select(Query query, int maxAllowed);

  void selectLater(Query query, QueryMonitor monitor);
}

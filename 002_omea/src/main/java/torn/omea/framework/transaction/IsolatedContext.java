/*
 * Operations of one open transaction: reads by id or query, writing changed objects, building
 * transitory objects for a query, and ending by commit or rollback.
 */
package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 * An open transaction of a context: reads see its own changes, commitAndClose publishes them.
 */
public interface IsolatedContext
{
  Object getTransactionId();

  void updateObjects(Collection objects) throws OmeaException;

  OmeaObject buildTransitoryObject(Query query) throws OmeaException;

  QueryResult select(Query query);

  OmeaObject get(OmeaObjectId id) throws OmeaException;

  OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;

  /**
   * The result carries the commit's notice; RemoteTransaction keeps its call until
   * confirmNoticeDelivered is called.
   */
  TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException;

  void rollbackAndClose() throws OmeaException;
}

/*
 * Forwards every IsolatedContext method unchanged to the master given at construction, returning
 * its results and letting its exceptions pass. Subclasses can therefore override only the
 * operations they need to change.
 */
package torn.omea.framework.utils;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Transaction wrapping another IsolatedContext.
 * All methods are unconditionally redirected to the contained IsolatedContext object.
 */
public class DedicatedIsolatedContext implements IsolatedContext
{
  /**
   * Protected, so instances come only from subclasses or classes of this package. A null master is
   * not checked and fails on the first forwarded call.
   */
  protected DedicatedIsolatedContext(IsolatedContext master)
  {
    this.master = master;
  }

  public Object getTransactionId()
  {
    return master.getTransactionId();
  }

  public void updateObjects(Collection objects) throws OmeaException
  {
    master.updateObjects(objects);
  }

  public OmeaObject buildTransitoryObject(Query query) throws OmeaException
  {
    return master.buildTransitoryObject(query);
  }

  public QueryResult select(Query query)
  {
    return master.select(query);
  }

  public OmeaObject get(OmeaObjectId id) throws OmeaException
  {
    return master.get(id);
  }

  public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
  {
    return master.get(id, errorIfNone);
  }

  /**
   * The master's confirmation is handed back as it is, so confirming delivery acts on the master's
   * transaction.
   */
  public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException
  {
    return master.commitAndClose();
  }

  public void rollbackAndClose() throws OmeaException
  {
    master.rollbackAndClose();
  }

  private final IsolatedContext master;
}

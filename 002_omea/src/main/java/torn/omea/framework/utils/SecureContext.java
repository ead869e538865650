package torn.omea.framework.utils;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Virtual context filtering access by pool permissions.
 * By default <p>canRead</p> and <p>canWrite</p> deny any access.
 */
public class SecureContext extends VirtualContext
{
  public SecureContext(OmeaContext master)
  {
    super(master);
  }

//Method: access checking capatibilities. ====================================

  /**
   * Check if current user can read the data from given pool.
   *
   * @param pool pool to check
   * @return <p>true</p> if thread executing this context has <b>read</b> permission for
   * given pool, false otherwise
   */
  protected boolean canRead(OmeaPool pool)
  {
    return false;
  }

  /**
   * Check if current user can modify the data from given pool.
   *
   * @param pool pool to check
   * @return <p>true</p> if thread executing this context has <b>write</b> permission for
   * given pool, false otherwise
   */
  protected boolean canWrite(OmeaPool pool)
  {
    return false;
  }

//Method: OmeaContext overrides ==============================================

  public OmeaObject get(OmeaObjectId id) throws OmeaException
  {
    if (!canRead(id.getPool()))
    {
      throw new OmeaException("No permission to read " + id);
    } else
    {
      return super.get(id);
    }
  }

  public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
  {
    if (!canRead(id.getPool()))
    {
      throw new OmeaException("No permission to read " + id);
    } else
    {
      return super.get(id, errorIfNone);
    }
  }

  public OmeaObject getCached(OmeaObjectId id) throws OmeaObjectDoesNotExistException
  {
    if (!canRead(id.getPool()))
    {
      throw new RuntimeException("No permission to read " + id);
    } else
    {
      return super.getCached(id);
    }
  }

  public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
  {
    if (!canRead(id.getPool()))
    {
      throw new RuntimeException("No permission to read " + id);
    } else
    {
      return super.getCached(id, errorIfNone);
    }
  }

  public void getLater(OmeaObjectId id, QueryMonitor monitor)
  {
    if (!canRead(id.getPool()))
    {
      monitor.queryError(new OmeaException("No permission to read " + id));
    } else
    {
      super.getLater(id, monitor);
    }
  }

  public QueryResult select(Query query)
  {
    if (!canRead(query.getPool()))
    {
      return new ErrorQueryResult(new OmeaException("No permission to read " + query));
    } else
    {
      return super.select(query);
    }
  }

  public QueryResult select(Query query, int maxAllowed)
  {
    if (!canRead(query.getPool()))
    {
      return new ErrorQueryResult(new OmeaException("No permission to read " + query));
    } else
    {
      return super.select(query, maxAllowed);
    }
  }

  public void selectLater(Query query, QueryMonitor monitor)
  {
    if (!canRead(query.getPool()))
    {
      monitor.queryError(new OmeaException("No permission to read " + query));
    } else
    {
      super.selectLater(query, monitor);
    }
  }


//Task: new SecureIsolatedContext for secured objects ========================

  public IsolatedContext createTransaction() throws OmeaException
  {
    class SecureIsolatedContext extends DedicatedIsolatedContext
    {
      public SecureIsolatedContext(IsolatedContext master)
      {
        super(master);
      }


      public OmeaObject get(OmeaObjectId id) throws OmeaException
      {
        if (!SecureContext.this.canRead(id.getPool()))
        {
          throw new OmeaException("No permission to read " + id);
        } else
        {
          return super.get(id);
        }
      }

      public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
      {
        if (!SecureContext.this.canRead(id.getPool()))
        {
          throw new OmeaException("No permission to read " + id);
        } else
        {
          return super.get(id, errorIfNone);
        }
      }

      public QueryResult select(Query query)
      {
        if (!SecureContext.this.canRead(query.getPool()))
        {
          return new ErrorQueryResult(new OmeaException("No permission to read " + query));
        } else
        {
          return super.select(query);
        }
      }

      public OmeaObject buildTransitoryObject(Query query) throws OmeaException
      {
        if (!SecureContext.this.canWrite(query.getPool()))
          throw new OmeaException("No permission to write " + query);
        else return super.buildTransitoryObject(query);
      }

      public void updateObjects(Collection objects) throws OmeaException
      {
        for (Iterator iterator = objects.iterator(); iterator.hasNext();)
        {
          OmeaObject object = (OmeaObject) iterator.next();
          if (!SecureContext.this.canWrite(object.getPool()))
            throw new OmeaException("No permission to write " + object.getPool());
        }

        super.updateObjects(objects);
      }
    }

    return new SecureIsolatedContext(super.createTransaction());
  }

  /**
   * Checks the changed, created and deleted objects of the notice against
   * the permission to READ.
   *
   * @return true if any of them is readable
   */
  public boolean shouldDispatchNotification(TransactionNotice notice)
  {
    for (Iterator iterator = notice.getChangedObjects().iterator(); iterator.hasNext();)
    {
      OmeaObjectId oid = (OmeaObjectId) iterator.next();
      if (canRead(oid.getPool()))
        return true;
    }

    for (Iterator iterator = notice.getCreatedObjects().iterator(); iterator.hasNext();)
    {
      OmeaObjectId oid = (OmeaObjectId) iterator.next();
      if (canRead(oid.getPool()))
        return true;
    }

    for (Iterator iterator = notice.getDeletedObjects().iterator(); iterator.hasNext();)
    {
      OmeaObjectId oid = (OmeaObjectId) iterator.next();
      if (canRead(oid.getPool()))
        return true;
    }

    return false;
  }

  /**
   * Forwards the notice to the registered listeners if any of its objects is readable.
   */
  public void transactionCommited(TransactionNotice notice)
  {
    if (shouldDispatchNotification(notice))
      super.transactionCommited(notice);
  }
}

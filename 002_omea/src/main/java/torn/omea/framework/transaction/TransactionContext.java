/*
 * Keeps uncommitted edits on top of a master context and hands them to an IsolatedContext that it
 * obtains from the master and creates lazily. getEditable and newTransitoryObject place editable
 * copies in a map of handed-out objects. notifyObjectChanged queues them as pending, safepoint
 * pushes the pending ones into the transaction, and commit pushes whatever remains before
 * committing it. rollback discards all of it. Reads consult the handed-out copies first, then the
 * transaction if one exists, and otherwise the master. Every transition is reported to
 * EditableContextListeners, while master events are relayed through the ContextListener callbacks.
 */
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.HashMap;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;

/**
 * A Omea context that internally holds temporary changes and
 * passes them to an underlying IsolatedContext on safepoint or commit.
 * <p/>
 * While temporary changes are present, an instance of IsolatedContext may
 * be maintained along with the editable copies of OmeaObjects handed out.
 */
public class TransactionContext extends AbstractContext implements EditableContext, ContextListener
{
  public boolean isOpen()
  {
    return master.isOpen();
  }


  /**
   * Create new transaction context layer above given context. It automatically
   * adds itself as context listener.
   */
  public TransactionContext(OmeaContext master)
  {
    this.master = master;
    // Registration happens in the constructor, so dispose must be called to detach this layer from
    // the master.
    master.addContextListener(this);
  }


  /**
   * Remove self from master's listeners
   */
  public void dispose()
  {
    master.removeContextListener(this);
  }

  /**
   * Rollback all changes and release all underlying source.
   * Cannot be called when commiting.
   */
  public synchronized void rollback()
  {
    // These asserts are checked only when assertions are enabled; otherwise a rollback during
    // commit is not blocked here.
    assert editable && !commiting;

    if (transaction != null)
    {
      try
      {
        transaction.rollbackAndClose();
      } catch (OmeaException e)
      {
        // On failure the transaction, copies and pending changes are all kept, and listeners get
        // an error instead of changesCanceled, so the caller can retry.
        fireErrorOccured(e);
        return;
      }

      transaction = null;
    }

    // Pending edits are dropped even when no transaction was ever created.
    all = null;
    unsynchronized = null;

    fireChangesCanceled();
    fireStateChanged();
  }


  /**
   * Commit changes and release all underlying source.
   * While commiting, state changes to *committing*.
   * May be executed even if there is no changed data (no-op).
   * Cannot be called when commiting.
   */
  public synchronized void commit()
  {
    assert editable && !commiting;

    // With no pending changes and no transaction, no listener is notified at all.
    if (unsynchronized == null && transaction == null)
      return; // nothing to do.

    // Setting this first makes isCommiting true and trips the editing asserts while the
    // transaction is being written.
    commiting = true;
    fireStateChanged();

    try
    {
      if (unsynchronized != null)
      {
        if (transaction == null)
        {
          transaction = createTransaction();
        }
        // The map values are copied into a fresh list before being handed to the transaction.
        transaction.updateObjects(new ArrayList(unsynchronized.values()));
        unsynchronized = null;
      }

      assert transaction != null;

      transaction.commitAndClose().confirmNoticeDelivered();
    } catch (OmeaException e)
    {
      // If updateObjects failed, the pending changes are still queued. If it succeeded, they
      // already live in the transaction, which stays open for the next attempt.
      commiting = false;
      fireStateChanged();

      fireErrorOccured(e);
      return;
    }

    // The handed-out copies are forgotten only after a successful commit, so later reads fall
    // through to the master.
    transaction = null;
    all = null;
    commiting = false;
    fireStateChanged();

    fireChangesCommited();
  }


  /**
   * Synchronize all pending changed objects with the transaction, creating
   * the transaction if it does not exist yet. Has no effect when there are
   * no pending changes.
   */
  public synchronized void safepoint()
  {
    assert editable && !commiting;

    if (unsynchronized == null)
      return;

    try
    {
      if (transaction == null)
      {
        transaction = createTransaction();
      }
      transaction.updateObjects(new ArrayList(unsynchronized.values()));
      // Cleared only after updateObjects returns. On failure the changes stay queued, although a
      // newly created transaction is kept.
      unsynchronized = null;
    } catch (OmeaException e)
    {
      fireErrorOccured(e);
    }
  }

  /**
   * Maps each id to the editable copy handed out for it; a non-null map counts as dirty.
   */
  private HashMap all = null;
  /**
   * Holds the subset of handed-out copies changed since the last safepoint, keyed by id; null
   * means nothing is pending.
   */
  private HashMap unsynchronized = null;
  /**
   * Created on first safepoint, commit or newTransitoryObject and set to null after commit or
   * rollback.
   */
  private IsolatedContext transaction = null;

//Method: OmeaContext =========================================================

  private final OmeaContext master;

  public ContextMetaData getMetaData()
  {
    return master.getMetaData();
  }

  public IsolatedContext createTransaction() throws OmeaException
  {
    return master.createTransaction();
  }


  public synchronized OmeaObject getCached(OmeaObjectId id)
    throws OmeaObjectDoesNotExistException
  {
    // An edited copy shadows the master's cached object, so a caller sees its own uncommitted
    // edits.
    if (all != null)
    {
      OmeaObject object = (OmeaObject) all.get(id);
      if (object != null) return object;
    }

    return master.getCached(id);
  }

  public synchronized OmeaObject getCached(OmeaObjectId id, boolean errorIfNone)
    throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
  {
    if (all != null)
    {
      OmeaObject object = (OmeaObject) all.get(id);
      if (object != null) return object;
    }

    return master.getCached(id, errorIfNone);
  }

  public synchronized OmeaObject get(OmeaObjectId id) throws OmeaException
  {
    if (all != null)
    {
      OmeaObject object = (OmeaObject) all.get(id);
      if (object != null) return object;
    }

    // Once a transaction exists, reads go through it, so they see changes already pushed by
    // safepoint.
    return transaction == null ? master.get(id) : transaction.get(id);
  }

  public synchronized OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
  {
    if (all != null)
    {
      OmeaObject object = (OmeaObject) all.get(id);
      if (object != null) return object;
    }

    return transaction == null ? master.get(id, errorIfNone) : transaction.get(id, errorIfNone);
  }

  public synchronized void getLater(OmeaObjectId id, QueryMonitor monitor)
  {
    if (all != null)
    {
      OmeaObject object = (OmeaObject) all.get(id);
      if (object != null)
      {
        // On a hit the monitor is completed synchronously, on the caller's thread and under this
        // object's lock.
        monitor.performObject(object);
        monitor.queryCompleted();

        return;
      }
    }

    master.getLater(id, monitor);
  }

  public QueryResult select(Query query)
  {
    // Not synchronized and never consults the handed-out copies, so results reflect at most the
    // changes already pushed into the transaction.
    return transaction == null ? master.select(query) : transaction.select(query);
  }


  public QueryResult select(Query query, int maxAllowed)
  {
    return transaction == null ? master.select(query, maxAllowed) : transaction.select(query);
  }

  public void selectLater(Query query, QueryMonitor monitor)
  {
    master.selectLater(query, monitor);
  }

//Method: ContextListener implementation =====================================


  public void transactionCommited(TransactionNotice notice)
  {
    fireTransactionCommited(notice);
  }

  public void contextOpened()
  {
    synchronized (this)
    {
      // The error is raised under the lock so it is consistent with the commit flag, while the
      // open or close event itself is fired outside it.
      if (commiting)
      {
        fireErrorOccured(OmeaErrors.contextNotConnected());
      }
    }

    fireContextOpened();
  }

  public void contextClosed()
  {
    synchronized (this)
    {
      if (commiting)
      {
        fireErrorOccured(OmeaErrors.contextNotConnected());
      }
    }

    fireContextClosed();
  }

//Task: editable context ======================================================

  /*
   Records an editable copy obtained from this context as changed, so it is
   passed to the transaction on the next safepoint or commit.

   Requires: editable, not commiting
   Modifies: this.unsynchronized
  */
  public synchronized void notifyObjectChanged(OmeaObject object)
  {
    assert editable && !commiting;

    OmeaObjectId id = object.getId();

    // The object must be the very instance this context handed out for that id.
    assert all != null && all.get(id) == object;

    if (unsynchronized == null)
      unsynchronized = new HashMap();

    // Repeated notifications for one id overwrite a single entry, so each object is pushed once
    // per safepoint.
    unsynchronized.put(id, object);
    fireObjectChanged(id);
  }

  private boolean editable = true;

  public synchronized boolean isEditable()
  {
    return editable;
  }

  public synchronized boolean isDirty()
  {
    // True from the first getEditable until commit or rollback, even if nothing was actually
    // changed.
    return all != null || transaction != null;
  }

  private boolean commiting = false;

  public synchronized boolean isCommiting()
  {
    return commiting;
  }


  public synchronized OmeaObject getEditable(OmeaObjectId id) throws OmeaException
  {
    assert editable && !commiting;

    if (all == null)
    {
      all = new HashMap();
      // stateChanged fires only on the clean-to-dirty transition, not on every call.
      fireStateChanged();
    }

    OmeaObject object = (OmeaObject) all.get(id);
    if (object != null) return object;

    // The map lookup missed, so get reads from the transaction or the master and the copy is made
    // from that version.
    object = get(id).getEditableCopy(this);
    all.put(id, object);

    return object;
  }


  public synchronized OmeaObject getEditable(OmeaObject object) throws OmeaException
  {
    assert editable && !commiting;

    if (all == null)
    {
      all = new HashMap();
      fireStateChanged();
    }

    // The caller must not already hold a copy for this id; otherwise the earlier copy would be
    // silently replaced.
    assert all.get(object.getId()) == null;

    object = object.getEditableCopy(this);
    all.put(object.getId(), object);

    return object;
  }

  public synchronized OmeaObject newTransitoryObject(Query query) throws OmeaException
  {
    assert editable && !commiting;

    // Captured before the transaction and map are created, so stateChanged fires only when the
    // context was clean.
    boolean wasDirty = isDirty();

    // Unlike getEditable, a transaction is needed at once because it builds the transitory object.
    if (transaction == null)
      transaction = createTransaction();

    if (all == null)
      all = new HashMap();

    if (!wasDirty)
      fireStateChanged();

    OmeaObject creatable = transaction.buildTransitoryObject(query);

    creatable = creatable.getEditableCopy(this);
    all.put(creatable.getId(), creatable);

    return creatable;
  }


//Method: EditableContext listener handling ===================================

  private final ArrayList editableContextListeners = new ArrayList();

  public void addEditableContextListener(EditableContextListener l)
  {
    synchronized (editableContextListeners)
    {
      editableContextListeners.add(l);
    }
  }

  public void removeEditableContextListener(EditableContextListener l)
  {
    synchronized (editableContextListeners)
    {
      editableContextListeners.remove(l);
    }
  }

  protected void fireStateChanged()
  {
    synchronized (editableContextListeners)
    {
      // Listeners run while the list lock is held, so another thread adding or removing a listener
      // waits until the dispatch finishes.
      int s = editableContextListeners.size();

      for (int i = 0; i < s; i++)
      {
        ((EditableContextListener) editableContextListeners.get(i)).stateChanged(this);
      }
    }
  }

  protected void fireChangesCanceled()
  {
    synchronized (editableContextListeners)
    {
      int s = editableContextListeners.size();

      for (int i = 0; i < s; i++)
      {
        ((EditableContextListener) editableContextListeners.get(i)).changesCanceled(this);
      }
    }
  }

  protected void fireChangesCommited()
  {
    synchronized (editableContextListeners)
    {
      int s = editableContextListeners.size();

      for (int i = 0; i < s; i++)
      {
        ((EditableContextListener) editableContextListeners.get(i)).changesCommited(this);
      }
    }
  }

  protected void fireErrorOccured(OmeaException reason)
  {
    synchronized (editableContextListeners)
    {
      int s = editableContextListeners.size();

      for (int i = 0; i < s; i++)
      {
        ((EditableContextListener) editableContextListeners.get(i)).errorOccured(this, reason);
      }
    }
  }

  protected void fireObjectChanged(OmeaObjectId id)
  {
    synchronized (editableContextListeners)
    {
      int s = editableContextListeners.size();

      for (int i = 0; i < s; i++)
      {
        ((EditableContextListener) editableContextListeners.get(i)).objectChanged(this, id);
      }
    }
  }


}

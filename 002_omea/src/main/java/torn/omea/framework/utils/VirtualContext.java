/*
 * Keeps its own list of listeners and relays the master's notifications to them, so listeners
 * added here are not registered on the master. The constructor registers this object once with the
 * master; each commit, open or close event then reaches every local listener, in the order they
 * were added.
 */
package torn.omea.framework.utils;

import java.util.Iterator;
import java.util.LinkedList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Context keeping its own listeners and relaying the master's notifications to them.
 */
public class VirtualContext extends DedicatedContext implements ContextListener
{
  //Constructor ================================================================

  /**
   * Create new Virtual Context, registered as listener of the master.
   */
  public VirtualContext(OmeaContext master)
  {
    super(master);
    // Uses the inherited method so this object lands on the master; the overridden
    // addContextListener would only put it in its own list. The listeners field is already
    // initialised here, since field initialisers run right after super returns.
    super.addContextListener(this);
  }

  public synchronized void addContextListener(ContextListener l)
  {
    // Duplicates are kept, so a listener added twice is notified twice, and each remove drops only
    // one entry.
    listeners.add(l);
  }

  public synchronized void removeContextListener(ContextListener l)
  {
    listeners.remove(l);
  }

  public synchronized void transactionCommited(TransactionNotice notice)
  {
    // Holds the lock for the whole loop, so a listener must not add or remove listeners from
    // inside a callback on another thread waiting on this object.
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
    {
      ((ContextListener) iterator.next()).transactionCommited(notice);
    }
  }

  public synchronized void contextOpened()
  {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
    {
      ((ContextListener) iterator.next()).contextOpened();
    }
  }

  public synchronized void contextClosed()
  {
    for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
    {
      ((ContextListener) iterator.next()).contextClosed();
    }
  }

//Task: properties =========================================================

  private final LinkedList listeners = new LinkedList();

}

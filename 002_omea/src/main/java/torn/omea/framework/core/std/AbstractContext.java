/*
 * Keeps a list of context listeners and broadcasts transaction commits, context opening and
 * context closing to them. Subclasses call the protected fire methods. Each fire method copies the
 * list under the list's own lock and then notifies the listeners outside that lock, so a listener
 * may add or remove listeners during a broadcast without disturbing the loop already running.
 */
package torn.omea.framework.core.std;

import java.util.ArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

public abstract class AbstractContext implements OmeaContext
{
    /**
     * Guarded by its own monitor. Duplicates are kept, so a listener added twice is notified
     * twice, and one remove call drops only one occurrence.
     */
    private final ArrayList contextListeners = new ArrayList();

    public void addContextListener( ContextListener l )
    { synchronized( contextListeners ) { contextListeners.add(l); }}

    public void removeContextListener( ContextListener l )
    { synchronized( contextListeners ) { contextListeners.remove(l); }}

    protected void fireTransactionCommited( TransactionNotice notice )
    {
        final ContextListener[] list;
        synchronized( contextListeners )
        { list = (ContextListener[]) contextListeners.toArray( new ContextListener[contextListeners.size()] ); }
        for( int i = 0; i < list.length; i++ )
            list[i].transactionCommited(notice);
    }

    protected void fireContextOpened()
    {
        final ContextListener[] list;
        synchronized( contextListeners )
        { list = (ContextListener[]) contextListeners.toArray( new ContextListener[contextListeners.size()] ); }
        for( int i = 0; i < list.length; i++ )
            list[i].contextOpened();
    }

    protected void fireContextClosed()
    {
        final ContextListener[] list;
        synchronized( contextListeners )
        { list = (ContextListener[]) contextListeners.toArray( new ContextListener[contextListeners.size()] ); }
        for( int i = 0; i < list.length; i++ )
            list[i].contextClosed();
    }
}

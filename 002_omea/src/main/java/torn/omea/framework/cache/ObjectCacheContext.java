/*
 * Wraps a master context and keeps a per-id map whose entry is either a fetched object, the
 * NOT_EXIST marker, or the monitor or monitors waiting on a pending fetch. While an id has no
 * entry, getLater starts one background retrieval for it, and later callers for that id join the
 * pending entry. When BackgroundObjectSelection reports a result, sendToCache or sendError swaps
 * the entry and then notifies each waiting monitor outside the lock. Objects that pass through
 * select and selectLater are also stored. Committed transactions drop changed and deleted objects,
 * and contextOpened drops every resolved entry.
 */
package torn.omea.framework.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.DedicatedIsolatedContext;
import torn.omea.framework.utils.VirtualContext;

/**
 * The <tt>ObjectCacheContext</tt> caches OmeaObject's provided by its master
 * OmeaContext.
 *
 * <ul>
 *     <li>Objects passing through 'select' queries are put into the cache.</li>
 *     <li>Pending 'getLater' requests for the same object share a single
 *         background retrieval from the master context.</li>
 *     <li>Objects known not to exist are remembered as such.</li>
 *     <li>Cached objects that were changed or deleted by a transaction are
 *         removed from the cache; all cached objects are dropped when the
 *         context is opened (pending requests stay).</li>
 * </ul>
 */
public class ObjectCacheContext extends VirtualContext
{
    public ObjectCacheContext( OmeaContext master )
    { super( master ); }

    /**
     * Maps an object id to the cached object, to NOT_EXIST, or to the
     * pending monitor(s) waiting for the object.
     */
    private final HashMap cache            = new HashMap();
    /**
     * Compared only by identity (==), so it cannot be mistaken for a cached object or a monitor
     * entry.
     */
    private static final Object NOT_EXIST = "NOT_EXIST";

    /**
     * Here old is the entry that was just replaced in the map. Only monitor entries, single or in
     * a list, are notified, because object and NOT_EXIST entries had nobody waiting.
     */
    private void fireAllPerformAndComplete( final Object old, final OmeaObject object )
    {
        if( old == null || old == NOT_EXIST || old instanceof OmeaObject )
            return;

        if( old instanceof ArrayList )
        {
            final ArrayList list = (ArrayList) old;
            for( int i = 0; i < list.size(); i++ )
                firePerformAndComplete( object, (QueryMonitor) list.get(i) );
        }
        else firePerformAndComplete( object, (QueryMonitor) old );
    }

    private void firePerformAndComplete( final OmeaObject object, final QueryMonitor monitor )
    {
        monitor.performObject( object );
        monitor.queryCompleted();
    }

    private void fireAllError( final Object old, final OmeaException error )
    {
        if( old == null || old == NOT_EXIST || old instanceof OmeaObject )
            return;

        if( old instanceof ArrayList )
        {
            final ArrayList list = (ArrayList) old;
            for( int i = 0; i < list.size(); i++ )
                ((QueryMonitor) list.get(i)).queryError( error );
        }
        else ((QueryMonitor) old).queryError( error );
    }

    /**
     * A does-not-exist cause is remembered as NOT_EXIST, so later lookups fail without asking the
     * master again. Any other error removes the entry, so the next getLater retries. Monitors are
     * called after the lock is released.
     */
    private void sendError( OmeaObjectId id, OmeaException error )
    {
        Object old = null;
        synchronized( cache )
        {
            if( OmeaErrors.firstOmeaCause(error) instanceof OmeaObjectDoesNotExistException )
                old = cache.put( id, NOT_EXIST );
            else old = cache.remove( id );
        }
        fireAllError( old, error );
    }

    private void sendToCache( OmeaObject object )
    {
        Object old = null;
        synchronized( cache )
        {
            // The put also replaces a pending entry. For example, if the entry was a list of two
            // monitors, both receive performObject and then queryCompleted.
            old = cache.put( object.getId(), object );
        }
        fireAllPerformAndComplete( old, object );
    }

    public OmeaObject getCached( OmeaObjectId id ) throws OmeaObjectDoesNotExistException
    {
        synchronized( cache )
        {
            Object object = cache.get( id );
            if( object instanceof OmeaObject )
                return (OmeaObject) object;
            else if( object == NOT_EXIST )
                throw OmeaErrors.objectDoesNotExist( id );
        }
        // With no entry, or only a pending one, the lookup falls through to the master.
        return super.getCached( id );
    }

    public OmeaObject getCached( OmeaObjectId id, boolean errorIfNone ) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
    {
        synchronized( cache )
        {
            Object object = cache.get( id );
            if( object instanceof OmeaObject )
                return (OmeaObject) object;
            else if( object == NOT_EXIST )
                throw OmeaErrors.objectDoesNotExist( id );
        }
        return super.getCached( id, errorIfNone );
    }

    public OmeaObject get( OmeaObjectId id ) throws OmeaException
    { return get( id, true ); }

    /**
     * Answers from the map first. Otherwise it registers a local monitor through getLater and
     * blocks until that monitor holds an object or an exception.
     */
    public OmeaObject get( OmeaObjectId id, boolean errorIfNone ) throws OmeaException
    {
        synchronized( cache )
        {
            Object old = cache.get( id );
            if( old instanceof OmeaObject )
                return (OmeaObject) old;
            else if( old == NOT_EXIST )
                throw OmeaErrors.objectDoesNotExist( id );
        }

        // A one-element array lets the anonymous monitor hand back either the object or the
        // exception.
        final Object[] result = new Object[]{ null };
        QueryMonitor monitor = new QueryMonitor()
        {
            public synchronized void performObject( OmeaObject object )
            {
                result[0] = object;
                notifyAll();
            }

            public synchronized void queryError( OmeaException error )
            {
                result[0] = error;
                notifyAll();
            }

            public synchronized void queryCompleted()
            {
                // A completion that delivered nothing becomes a does-not-exist error, but a stored
                // object or error is kept.
                if( result[0] == null )
                {
                    result[0] = OmeaErrors.objectDoesNotExist( id );
                    notifyAll();
                }
            }
        };
        getLater( id, monitor );
        // getLater may already have answered synchronously from the map, so the result is checked
        // before each wait. The loop also re-checks after any spurious wakeup.
        while( true )
        {
            synchronized( monitor )
            {
                if( result[0] instanceof OmeaObject )
                    return (OmeaObject) result[0];
                else if( result[0] instanceof OmeaException )
                    throw (OmeaException) result[0];

                try{ monitor.wait(); }
                catch( InterruptedException ie )
                {
                    // The interrupt flag is restored before it is wrapped, so callers further up
                    // can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new OmeaException( ie );
                }
            }
        }
    }

    /**
     * Cached and NOT_EXIST answers are delivered at once, while the cache lock is held. A missing
     * entry stores this monitor and starts one retrieval. A single pending monitor is replaced by
     * a list of both monitors, and an existing list is appended to.
     */
    public void getLater( OmeaObjectId id, QueryMonitor monitor )
    {
        synchronized( cache )
        {
            Object old = cache.get( id );

            if( old instanceof OmeaObject )
                firePerformAndComplete( (OmeaObject) old, monitor );
            else if( old == NOT_EXIST )
                monitor.queryError( OmeaErrors.objectDoesNotExist( id ) );
            else if( old == null )
            {
                cache.put( id, monitor );
                // The monitor is stored before the request. An answer delivered straight away on
                // this thread re-enters the lock, which is reentrant, and so finds the monitor.
                super.getLater( id, new BackgroundObjectSelection(id) );
            }
            else if( old instanceof ArrayList )
                ((ArrayList) old).add( monitor );
            else
            {
                final ArrayList list = new ArrayList( 3 );
                list.add( old );
                list.add( monitor );
                cache.put( id, list );
            }
        }
    }

    /**
     * The performed flag separates a completion that carried the object from one that carried
     * nothing.
     */
    private class BackgroundObjectSelection implements QueryMonitor
    {
        private final OmeaObjectId id;
        private boolean performed = false;

        public BackgroundObjectSelection( OmeaObjectId id )
        { this.id = id; }

        public void performObject( OmeaObject object )
        {
            performed = true;
            sendToCache( object );
        }

        public void queryError( OmeaException error )
        { sendError( id, error ); }

        public void queryCompleted()
        {
            // Finishing without an object is treated as non-existence, which stores NOT_EXIST and
            // fails every waiter.
            if( !performed )
                sendError( id, OmeaErrors.objectDoesNotExist(id) );
        }
    }

    /**
     * Each object is cached as next hands it out, so results that are never pulled are never
     * cached.
     */
    private class SniffingQueryResult implements QueryResult
    {
        private final QueryResult master;
        public SniffingQueryResult( QueryResult master )
        { this.master = master; }

        public boolean hasNext() throws OmeaException
        { return master.hasNext(); }
        public OmeaObject next() throws OmeaException
        {
            OmeaObject object = master.next();
            sendToCache( object );
            return object;
        }
    }

    private class SniffingQueryMonitor implements QueryMonitor
    {
        private final QueryMonitor master;
        public SniffingQueryMonitor( QueryMonitor master )
        { this.master = master; }

        public void performObject( OmeaObject object )
        {
            // The object is stored before it is forwarded. This also satisfies any getLater
            // waiters pending on the same id.
            sendToCache( object );
            master.performObject( object );
        }
        public void queryCompleted()
        { master.queryCompleted(); }
        public void queryError( OmeaException error )
        { master.queryError( error ); }
    }

    public QueryResult select( Query query )
    { return new SniffingQueryResult( super.select(query) ); }

    public QueryResult select( Query query, int maxAllowed )
    { return new SniffingQueryResult( super.select( query, maxAllowed ) ); }

    public void selectLater( Query query, QueryMonitor monitor )
    { super.selectLater( query, new SniffingQueryMonitor(monitor) ); }

    /**
     * Only resolved entries are removed. Pending monitors stay because their background retrieval
     * will still resolve them.
     */
    public synchronized void contextOpened()
    {
        synchronized( cache )
        {
            // pending requests stay: their retrieval still answers them
            for( Iterator i = cache.values().iterator(); i.hasNext(); )
            {
                Object old = i.next();
                if( old instanceof OmeaObject || old == NOT_EXIST )
                    i.remove();
            }
        }
        super.contextOpened();
    }

    /**
     * The cache is cleared before the notice is passed on, so code reacting to it does not read
     * stale objects from here.
     */
    public void transactionCommited( TransactionNotice notice )
    {
        clearCacheOnTransaction( notice );
        super.transactionCommited( notice );
    }

    public IsolatedContext createTransaction() throws OmeaException
    {
        // Wraps the isolated context so that the cache is cleared when the commit's notice is
        // first read.
        class ClearCacheOnTransaction extends DedicatedIsolatedContext
        {
            public ClearCacheOnTransaction( IsolatedContext master )
            { super( master ); }

            public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException
            {
                final TransactionNoticeDeliverConfirmation deliver = super.commitAndClose();
                return new TransactionNoticeDeliverConfirmation()
                {
                    // Makes repeated getNotice calls clear the cache only once. The method is
                    // synchronized to guard this flag.
                    boolean taken = false;
                    public synchronized TransactionNotice getNotice()
                    {
                        final TransactionNotice notice = deliver.getNotice();
                        if( !taken )
                        {
                            taken = true;
                            clearCacheOnTransaction( notice );
                        }
                        return notice;
                    }

                    public void confirmNoticeDelivered()
                    {
                        deliver.confirmNoticeDelivered();
                    }
                };
            }
        }
        return new ClearCacheOnTransaction( super.createTransaction() );
    }

    /**
     * Only object entries are removed. NOT_EXIST entries and pending monitors are kept, so a
     * pending retrieval still finds its waiters.
     */
    private void clearCacheOnTransaction( TransactionNotice notice )
    {
        synchronized( cache )
        {
            {
                Iterator iterator = notice.getDeletedObjects().iterator();
                OmeaObjectId id;
                Object old;
                while( iterator.hasNext() )
                {
                    id  = (OmeaObjectId) iterator.next();
                    old = cache.get( id );
                    if( old == null || !(old instanceof OmeaObject) )
                        continue;
                    cache.remove( id );
                }
            }

            {
                // Changed objects are dropped so that the next lookup fetches the new state from
                // the master.
                Iterator iterator = notice.getChangedObjects().iterator();
                OmeaObjectId id;
                Object old;
                while( iterator.hasNext() )
                {
                    id  = (OmeaObjectId) iterator.next();
                    old = cache.get( id );
                    if( old == null || !(old instanceof OmeaObject) )
                        continue;
                    cache.remove( id );
                }
            }
        }
    }
}

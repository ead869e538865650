/*
 * Context that forwards every read, query and transaction call to a master context, which connect
 * attaches. It also relays the master's notices to its own listeners. Before a master is attached,
 * blocking calls throw contextNotConnected and asynchronous calls report that error to their
 * monitor. select then returns an ErrorQueryResult, and cached reads give null or throw
 * OmeaObjectUnavailableException. Each method copies the volatile master into a local once, so a
 * single call sees one value even if connect runs at the same time.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.ContextListener;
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
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ErrorQueryResult;

/**
 * Context redirecting all calls to a master context attached later by <tt>connect</tt>.
 * Until then it is closed and its calls fail with OmeaErrors.contextNotConnected();
 * its listeners receive the master's notifications once connected.
 */
public class ConnectableContext extends AbstractContext implements ContextListener
{
    private final ContextMetaData metadata;
    /**
     * It is written by connect and read without locking; volatile makes the new master visible to
     * other threads.
     */
    private volatile OmeaContext master = null;

    public ConnectableContext( ContextMetaData metadata )
    { this.metadata = metadata; }

    public boolean isConnected()
    { return master != null; }

    /**
     * Attaches the master context; listeners are told the context opened if the master is open.
     */
    public void connect( OmeaContext master )
    {
        // The assertion guards against a second connect only when assertions are enabled.
        assert this.master == null;
        this.master = master;
        // The listener is registered before isOpen is checked, so an opening that comes later
        // arrives through contextOpened. An already open master gets its opening fired here
        // instead.
        master.addContextListener( this );
        if( master.isOpen() )
            fireContextOpened();
    }

    /** The master context, null until connected. */
    public OmeaContext getMaster()
    { return master; }

    private OmeaContext master() throws OmeaException
    {
        // The volatile field is read once, so the null check and the return use the same value.
        final OmeaContext master = this.master;
        if( master == null )
            throw OmeaErrors.contextNotConnected();
        return master;
    }

    public ContextMetaData getMetaData()
    { return metadata; }

    public boolean isOpen()
    {
        final OmeaContext master = this.master;
        // The context is closed while unconnected; after that it mirrors the master.
        return master != null && master.isOpen();
    }

    public IsolatedContext createTransaction() throws OmeaException
    { return master().createTransaction(); }

    public OmeaObject get( OmeaObjectId id ) throws OmeaException
    { return master().get( id ); }

    public OmeaObject get( OmeaObjectId id, boolean errorIfNone ) throws OmeaException
    { return master().get( id, errorIfNone ); }

    public OmeaObject getCached( OmeaObjectId id ) throws OmeaObjectDoesNotExistException
    {
        final OmeaContext master = this.master;
        // When unconnected this gives null instead of throwing.
        return master == null ? null : master.getCached( id );
    }

    public OmeaObject getCached( OmeaObjectId id, boolean errorIfNone ) throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException
    {
        final OmeaContext master = this.master;
        if( master != null )
            return master.getCached( id, errorIfNone );
        // When unconnected with errorIfNone set, the object is reported as unavailable, the same
        // as an object that has not been fetched yet.
        if( errorIfNone )
            throw new OmeaObjectUnavailableException( id );
        return null;
    }

    public void getLater( OmeaObjectId id, QueryMonitor monitor )
    {
        final OmeaContext master = this.master;
        // Asynchronous calls report a missing master through the monitor and do not throw.
        if( master == null )
            monitor.queryError( OmeaErrors.contextNotConnected() );
        else master.getLater( id, monitor );
    }

    public QueryResult select( Query query )
    {
        final OmeaContext master = this.master;
        // When unconnected this returns an ErrorQueryResult carrying contextNotConnected instead
        // of throwing here.
        return master == null ? new ErrorQueryResult( OmeaErrors.contextNotConnected() ) : master.select( query );
    }

    public QueryResult select( Query query, int maxAllowed )
    {
        final OmeaContext master = this.master;
        return master == null ? new ErrorQueryResult( OmeaErrors.contextNotConnected() ) : master.select( query, maxAllowed );
    }

    public void selectLater( Query query, QueryMonitor monitor )
    {
        final OmeaContext master = this.master;
        if( master == null )
            monitor.queryError( OmeaErrors.contextNotConnected() );
        else master.selectLater( query, monitor );
    }

    /**
     * The three listener methods pass the master's notices on to this context's own listeners.
     */
    public void transactionCommited( TransactionNotice notice )
    { fireTransactionCommited( notice ); }

    public void contextOpened()
    { fireContextOpened(); }

    public void contextClosed()
    { fireContextClosed(); }
}

package torn.omea.framework.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.DefaultTransactionNotice;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;

/**
 * This class provides base for OMEA context implementations. It contains
 * following properties:
 * 
 *  - Possibility to connect and disconnect from the context.
 *  - List of transaction listeners, maintained automatically
 */
public abstract class ServerContext implements OmeaContext
{
	//=========================================================================
	// Protected members  
	//=========================================================================

	/**
	 * Metadata associated with local context.
	 */
	protected final ContextMetaData metadata;
	
	/**
	 * Returns metadata object describing the context made available through the
	 * context.
	 */
	public ContextMetaData getMetaData()
	{
		return metadata;
	}
	
	/**
	 * Constructs the object. 
	 */
	public ServerContext(ContextMetaData metadata)
	{
		this.metadata = metadata;
	}

	// Open state; the array also serves as the lock guarding it.
	private final boolean[] open = {true};

	/**
	 * Returns true, if the context is currently opened.
	 */
	public boolean isOpen()
	{
		synchronized(open)
		{
			return open[0];
		}
	}
	
	/**
	 * Sets the open state for the context. Does nothing if the context is
	 * currently in the given state. 
	 */
	public void setOpen(boolean open)
	{
		synchronized(this.open)
		{
			// A call with the current state returns here and notifies nobody.
			if(this.open[0] == open)
				return;
			
			this.open[0] = open;
		}
		
		// Listeners are notified after the lock is released, and only when the state actually
		// changed.
		fireContextOpenedClosed(open);
	}

	//=========================================================================
	// Transaction dispatching  
	//=========================================================================

	private final long[] transactionSequence = {0};

	protected Object getNextTransactionSequence()
	{
		long value;
		
		synchronized(transactionSequence)
		{
			// Pre-increment under the lock gives each caller a distinct id. The first id is 1,
			// then 2, and so on.
			value = ++transactionSequence[0];
		}
		
		return new Long(value);
	}

	private final ArrayList listeners = new ArrayList();
	
	public void addContextListener(ContextListener l)
	{
		synchronized(listeners)
		{
			listeners.add(l);
		}
	}

	public void removeContextListener(ContextListener l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}

	/**
	 * Creates the transaction notice for external handlers; it is dispatched
	 * to the event listeners once its delivery is confirmed.
	 */
	public TransactionNoticeDeliverConfirmation createExternalTransactionNotice(Set created, Set changed, Set deleted) 
	{
		// The id is taken when the notice is created, not when its delivery is confirmed.
		return createTransactionNoticeDeliverConfirmation(getNextTransactionSequence(), created, changed, deleted);
	}

	/**
	 * Creates proper transaction confirmation instance.
	 */
	protected TransactionNoticeDeliverConfirmation createTransactionNoticeDeliverConfirmation(final Object id, Set created, Set changed, Set deleted) 
	{
		final TransactionNotice notice = createTransactionConfirmation(id, created, changed, deleted);

		return new TransactionNoticeDeliverConfirmation()
		{
			/*
			 * Returns the underlying transaction notice, which is sent to listeners.
			 */
			public TransactionNotice getNotice()
			{
				return notice;
			}

			private boolean dispatched = false;
			
			/*
			 * This must be invoked when the notice is actually delivered.
			 * Nothing happens until the notice is confirmed. The user is provided
			 * only one try of confirmating.
			 */
			public synchronized void confirmNoticeDelivered()
			{
				// A notice may be confirmed only once. Listeners get nothing until this runs.
				assert !dispatched;
				dispatched = true;
				fireTransactionCommited(notice);
			}
		};
	}

	/**
	 * Fires the notice delivery to actual listeners.
	 */
	private void fireTransactionCommited(final TransactionNotice transaction)
	{
		OmeaLogger.getLogger("torn.omea.server").log(Level.FINE, 
				"Starting transaction notification dispatcher thread");
		
		// Listeners are called from the started runnable rather than from the confirming caller.
		Threads.startAsynchronous(true, new Runnable()
		{
			public void run()
			{
				ContextListener[] list;
				
				synchronized(listeners)
				{
					// Listeners are copied under the lock so they can add or remove listeners
					// during the callback without disturbing the loop. A listener added after the
					// copy misses this notice.
					list = (ContextListener[])listeners.toArray(new ContextListener[listeners.size()]);
				}
				
				OmeaLogger.getLogger("torn.omea.ServerContext").log(Level.FINE, 
						"Sending transaction notification to " + list.length + " context listeners");

				for(int i = 0; i < list.length; i++)
					list[i].transactionCommited(transaction);
			}
		});
	}
	
	/**
	 * Fires the context opened or closed notification to the listeners.
	 */
	private void fireContextOpenedClosed(final boolean open)
	{
		final String change = open ? "opened" : "closed";
		
		Threads.startAsynchronous(true, new Runnable()
		{
			public void run()
			{
				ContextListener[] list;
				
				synchronized(listeners)
				{
					// The same copy rule applies here. A listener added after the copy misses this
					// open or close change.
					list = (ContextListener[])listeners.toArray(new ContextListener[listeners.size()]);
				}

				if(open)
				{
					for(int i = 0; i < list.length; i++)
						list[i].contextOpened();					
				}
				else					
				{
					for(int i = 0; i < list.length; i++)
						list[i].contextClosed();
				}
			}
		});
	}
	
	private static TransactionNotice createTransactionConfirmation(Object id, Set created, Set changed, Set deleted) 
	{
		// A null set becomes an empty set. Other sets are wrapped read-only, so listeners cannot
		// change them, but later changes the caller makes to the passed sets still show through.
		return new DefaultTransactionNotice(id,
				created == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(created), 
				changed == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(changed), 
				deleted == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(deleted));		
	}
	
	//=========================================================================
	// Utility methods 
	//=========================================================================

	public OmeaObject getCached(OmeaObjectId id)
	{
		return null;
	}

	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException
	{
		if(errorIfNone) throw new OmeaObjectUnavailableException(id);
		return null;
	}

	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		// A closed context rejects the lookup before any query runs.
		if(!isOpen()) throw OmeaErrors.contextNotConnected();
		
		QueryResult result = select(Queries.is(id));
		
		// Only the first match is returned, and any further results are left unread.
		if(!result.hasNext()) throw OmeaErrors.objectDoesNotExist(id);
		return result.next();
	}

	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
	{
		if(!isOpen()) throw OmeaErrors.contextNotConnected();
		
		QueryResult result = select(Queries.is(id));
		
		if(result.hasNext()) 
			return result.next();
		
		// When errorIfNone is false, a missing object yields null instead of an exception.
		if(errorIfNone) 
			throw OmeaErrors.objectDoesNotExist(id);
		
		return null;
	}

	public void getLater(OmeaObjectId id, QueryMonitor monitor)
	{
		assert false;
	}

	public void selectLater(Query query, QueryMonitor monitor)
	{
		assert false;
	}
}

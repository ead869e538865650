/*
 * Adapts the Omea server context to one SQL connector taken from an SQLConnectorDatabase.
 * createTransaction returns an inner isolated context that starts a connector transaction when it
 * is built. Its updateObjects sorts the objects, has the database turn each one into SQL through
 * the SQLTarget callbacks, and then sends the collected statements and LOB writes. commitAndClose
 * lets subclasses log the created, changed and deleted ids, commits, and passes those id sets to a
 * delivery confirmation. Every transaction and query shares the single connector held by the outer
 * context.
 */
package palio.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.server.ObjectsForUpdateSorter;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.server.sql.SQLTarget;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.utils.QueryUtils;

/**
 * ServerContext przystosowany do pracy z połączeniem SQL.
 */
public class SQLConnectorContext extends ServerContext {
	private final SQLConnectorDatabase database;
	/**
	 * Taken once from the database; every transaction created here drives this same connector.
	 */
	private final SQLConnector connector;

	public SQLConnectorContext(SQLConnectorDatabase database) {
		super(database.getMetadata());
		this.database = database;
		this.connector = database.getConnector();
	}
	
	public IsolatedContext createTransaction() throws OmeaException {
		return new IsolatedContextImpl(getNextTransactionSequence());
	}

	/**
	 * Hook called by commitAndClose before the commit, with the id sets gathered by updateObjects;
	 * any set may be null when no object of that kind was seen, and a PalioException thrown here
	 * stops the commit.
	 */
	protected void performLogOperations(SQLConnector connector,Set created, Set changed, Set deleted) throws PalioException {
		// do nothing, to be overriden
	}
	
	class IsolatedContextImpl implements IsolatedContext, SQLTarget {
	    private final Object id;
		private ArrayList questions;
		/**
		 * Holds plain SQL strings and, for parameterised statements, an Object[] of values
		 * directly followed by its SQL string; it exists only while updateObjects runs, so the
		 * SQLTarget callbacks must come from inside that call.
		 */
		private ArrayList batchUpdate;
		private ArrayList lobSelects;
		private ArrayList lobData;
		/**
		 * Created lazily and kept across updateObjects calls until commit, so each set stays null
		 * until an object of that kind is seen.
		 */
		private HashSet changed,deleted,created;

	    public Object getTransactionId() { return id; }
	    
		/**
		 * Starts the connector transaction at construction, so every instance has to end in
		 * commitAndClose or rollbackAndClose.
		 */
		public IsolatedContextImpl(Object id) throws OmeaException {
			this.id=id;
			try {
				connector.transactionStart();
			} catch (PalioException e) {
				throw new OmeaException(e);
			}
		}

		/**
		 * Values wait here until the next addBatch call, which attaches them to that statement.
		 */
		public void addQuestionValueToNextBatch(Object value) {
			if(questions==null) questions=new ArrayList(1);
			questions.add(value);
		}
		
		/**
		 * Example: two pending values then addBatch(sql) append [v1, v2] and then sql; with no
		 * pending values only sql is appended.
		 */
		public void addBatch(String sql) {
			if(questions!=null && !questions.isEmpty()) {
				batchUpdate.add(questions.toArray());
				questions.clear();
				batchUpdate.add(sql);
			} else {
				batchUpdate.add(sql);
			}
		}
		
		/**
		 * Deferred: the stored select and data pairs are written by writeLob only after every
		 * batch statement has been sent.
		 */
		public void updateBlobAtEnd(String select, byte[] data) {
			lobSelects.add(select);
			lobData.add(data);
		}
		
		public void updateClobAtEnd(String select, String data) {
			lobSelects.add(select);
			lobData.add(data);
		}
		
		public synchronized void updateObjects(Collection objects) throws OmeaException {
			try {
				List operations=ObjectsForUpdateSorter.getSortedObjectsToUpdate(objects);
				batchUpdate=new ArrayList();
				lobSelects=new ArrayList();
				lobData=new ArrayList();
				int count=operations.size();
				for(int i=0;i<count;i++) {
					OmeaObject object=(OmeaObject)operations.get(i);
					// Objects that are neither permanent now nor before are skipped; permanent
					// both times counts as changed, only now as created, and only before as
					// deleted.
					if(object.isPermanent() || object.wasPermanent()) {
						if(object.isPermanent() && object.wasPermanent()) {
							if(changed==null) changed=new HashSet();
							changed.add(object.getId());
						} else if(object.isPermanent()) {
							if(created==null) created=new HashSet();
							created.add(object.getId());
						} else {
							if(deleted==null) deleted=new HashSet();
							deleted.add(object.getId());
						}
						
						// The database renders the object by calling back addBatch,
						// addQuestionValueToNextBatch and the LOB methods on this context.
						database.sqlOperation(object,this);
					}
				}
				// Runs of plain strings go out as one batch, and each parameter array ends the
				// current run and is written with the SQL after it. For [s0, s1, P, s3, s4], P is
				// read at index 2, so s0..s1 are sent, lastQuestion becomes 3, s3 runs with P, and
				// the final call sends s4.
				int lastQuestion=-1;
				int batchSize=batchUpdate.size();
				for(int i=0;i<batchSize;) {
					Object operation=batchUpdate.get(i++);
					if(operation instanceof String) continue;
					sendBatch(connector,lastQuestion+1,i-2);
					lastQuestion=i;
					connector.write((String)batchUpdate.get(i++),(Object[])operation);
				}
				sendBatch(connector,lastQuestion+1,batchSize-1);
				batchUpdate.clear();
				
				Iterator selects=lobSelects.iterator();
				Iterator data=lobData.iterator();
				while(selects.hasNext()) {
					writeLob(connector,(String)selects.next(),data.next());
				}
			} catch (PalioException e) {
				// The lists are dropped on failure too, so the next call starts with fresh ones.
				batchUpdate=null;
				lobSelects=null;
				lobData=null;
				throw new OmeaException(e);
			}
			batchUpdate=null;
			lobSelects=null;
			lobData=null;
		}

		private void sendBatch(SQLConnector connector, int from, int to) throws PalioException {
			if(from>to) return;
			// from and to are inclusive indices into batchUpdate, and every entry between them
			// must be a string.
			String[] batch=new String[to-from+1];
			for(int i=from;i<=to;i++) batch[i-from]=(String)batchUpdate.get(i);
			connector.write(batch);
		}
		private void writeLob(SQLConnector connector, String selection, Object body) throws PalioException {
			// connector type 1 needs the row locked before the LOB is written
			if(connector.getType()==SQLConnectable.ORACLE)
				selection=selection+" for update";
			
			connector.writeLob(selection,body);
		}
		
		public synchronized OmeaObject buildTransitoryObject(Query query) throws OmeaException {
			try {
				OmeaObject object;

				if(query.getPool() instanceof SimplePool) {
					SimplePool pool=(SimplePool)query.getPool();
				
					// Only an unconditional query gets a fresh key, drawn from the sequence named
					// after the pool's table with an _S suffix; an ObjectIdentity query reuses the
					// id it names.
					if(QueryUtils.isAlwaysTrue(query)) {
						// new Id should be generated
						Long key = connector.getSequence(database.getTableName(pool)+"_S");
						OmeaObjectId id=pool.getObjectId(key);
						OmeaObjectFactory factory=pool.getFactory();
						object=factory.createObject(id,false);
						factory.signObject(object);
						return object;
					}
					
					if(query instanceof ObjectIdentity) {
						OmeaObjectId id=((ObjectIdentity)query).getId();
						OmeaObjectFactory factory=pool.getFactory();
						object=factory.createObject(id,false);
						factory.signObject(object);
						return object;
					}
					throw new OmeaException(
						"Simple objects creation supports only ObjectIdentity or empty conditions");
				}

				// Pair pools have no sequence lookup here, so only an explicit identity is
				// accepted.
				if(query.getPool() instanceof PairPool) {
					final PairPool pool=(PairPool)query.getPool();

					if(query instanceof ObjectIdentity) {
						OmeaObjectId id=((ObjectIdentity)query).getId();
						OmeaObjectFactory factory=pool.getFactory();
						object=factory.createObject(id,false);
						factory.signObject(object);
						return object;
					}
		
					throw new OmeaException(
						"Pair objects creation supports only ObjectIdentity conditions");
				}
				
				throw new OmeaException("Unsupported pool type: "+query.getPool().getId());
			} catch (PalioException e) {
				throw new OmeaException(e);
			}
		}
		
		/**
		 * Reads are delegated to the outer context, which asks the database directly.
		 */
		public QueryResult select(Query query) {
			return SQLConnectorContext.this.select(query);
		}

		public OmeaObject get(OmeaObjectId id) throws OmeaException {
			return SQLConnectorContext.this.get(id);
		}

		public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
			return SQLConnectorContext.this.get(id, errorIfNone);
		}

		public synchronized TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
			try {
				// let subclasses log the changes before commit
				SQLConnectorContext.this.performLogOperations(connector, created, changed, deleted);
				
				// Logging runs on the same connector before this commit, so its writes are
				// committed together with the updates.
				connector.commit();
			} catch(PalioException e) {
				throw new OmeaException(e);
			}
			connector.transactionStop();
			// The id sets, any of which may be null, are handed with this transaction's id to the
			// confirmation.
			return SQLConnectorContext.this.createTransactionNoticeDeliverConfirmation(id, created, changed, deleted);
		}

		/**
		 * Discards everything sent since the transaction started; the collected id sets are not
		 * passed on.
		 */
		public synchronized void rollbackAndClose() throws OmeaException {
			connector.rollback();
			connector.transactionStop();
		}
	}

	public QueryResult select(Query query) {
		// Passes 0 as maxAllowed, while the two-argument overload forwards the caller's limit.
		return database.getQueryResult(query, 0);
	}
	public QueryResult select(Query query, int maxAllowed) {
		return database.getQueryResult(query, maxAllowed);
	}
}

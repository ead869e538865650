/*
 * Keeps the objects of a two-pool schema in an insertion-ordered map and serves them as a server
 * context. Objects enter the map through put or through a transaction's commit, and select scans
 * the map under the context's lock. A transaction records the objects given to updateObjects in
 * order and applies them to the map only while its own select runs or when it commits. On rollback
 * it only records its id in rolledBack. Keys for objects built inside transactions come from one
 * counter shared by all transactions of the context.
 */
package torn.omea.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.StandardContextMetaData;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Test helper: a server context keeping the objects of a small schema (types and objects, as in
 * jPALIO's designer metadata) in memory.
 */
public class MemoryContext extends ServerContext
{
  /**
   * Two simple pools keyed by Long: types, with a parent reference and a name, and objects, with
   * name, code, modified and a type reference into types.
   */
  static class Meta extends StandardContextMetaData
  {
    Meta()
    {
      super("omea.test");
      SimplePool types = createSimplePool("types", Long.class);
      SimplePool objects = createSimplePool("objects", Long.class);
      types.addParentReference();
      types.addAttribute("name", String.class);
      objects.addAttribute("name", String.class);
      objects.addAttribute("code", String.class);
      objects.addAttribute("modified", Date.class);
      objects.addReference("type", types);
    }
  }

  public static final StandardContextMetaData META = new Meta();
  public static final SimplePool TYPES = (SimplePool) META.getPool("types");
  public static final SimplePool OBJECTS = (SimplePool) META.getPool("objects");

  /**
   * Maps each id to its object. The linked map keeps insertion order, so select returns objects in
   * the order they were first stored, and a replaced id keeps its place.
   */
  private final Map store = new LinkedHashMap();
  /**
   * The last key given to a transaction-built object. It is incremented before use, so the first
   * such object gets key 101, above the small keys the tests put directly.
   */
  private long sequence = 100;
  /** The ids of the transactions rolled back. */
  public final BlockingQueue rolledBack = new LinkedBlockingQueue();

  public MemoryContext()
  {
    super(META);
  }

  /** Stores a read-only object made by the given pool's factory; values go by slot name pairs. */
  public synchronized OmeaObject put(SimplePool pool, long key, Object[] slots) throws OmeaException
  {
    OmeaObject object = pool.getFactory().createObject(pool.getObjectId(Long.valueOf(key)), true);
    // Slots hold name, value pairs, so their length must be even. For a name the pool marks as a
    // reference, the value must be an OmeaObjectId; for example { "type", id } sets the type
    // reference.
    for (int i = 0; i < slots.length; i += 2)
      if (pool.isReference((String) slots[i]))
        object.setReference((String) slots[i], (OmeaObjectId) slots[i + 1]);
      else
        object.setAttribute((String) slots[i], slots[i + 1]);
    // The object is signed only after every slot is set, then stored, replacing any object with
    // the same key.
    pool.getFactory().signObject(object);
    store.put(object.getId(), object);
    return object;
  }

  public QueryResult select(Query query)
  {
    return select(query, Integer.MAX_VALUE);
  }

  public synchronized QueryResult select(Query query, int maxAllowed)
  {
    final ArrayList found = new ArrayList();
    try {
      // A maxAllowed of 0 means no limit, just like Integer.MAX_VALUE. With maxAllowed 1 and two
      // matches, the scan stops after the first match.
      for (Iterator i = store.keySet().iterator(); i.hasNext() && (maxAllowed == 0 || found.size() < maxAllowed);) {
        OmeaObjectId id = (OmeaObjectId) i.next();
        if (query.getPool().contains(id) && query.fits(this, id))
          found.add(store.get(id));
      }
    } catch (OmeaException e) {
      // An OmeaException from fits is rethrown unchecked, wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
    // The result walks a list filled before returning, so later changes to the store don't affect
    // it.
    return new QueryResult() {
      final Iterator i = found.iterator();
      public boolean hasNext() { return i.hasNext(); }
      public OmeaObject next() { return (OmeaObject) i.next(); }
    };
  }

  public IsolatedContext createTransaction()
  {
    return new IsolatedContext() {
      final Object id = getNextTransactionSequence();
      final ArrayList changes = new ArrayList();
      final Set created = new HashSet(), changed = new HashSet(), deleted = new HashSet();

      public Object getTransactionId() { return id; }

      public void updateObjects(Collection objects)
      {
        for (Iterator i = objects.iterator(); i.hasNext();) {
          OmeaObject object = (OmeaObject) i.next();
          changes.add(object);
          // A permanent object that was already permanent counts as changed, and one that was not
          // counts as created. A formerly permanent object that is now transitory counts as
          // deleted. The sets drop repeated ids, while changes keeps every object in call order.
          if (object.isPermanent())
            (object.wasPermanent() ? changed : created).add(object.getId());
          else if (object.wasPermanent())
            deleted.add(object.getId());
        }
      }

      public OmeaObject buildTransitoryObject(Query query) throws OmeaException
      {
        SimplePool pool = (SimplePool) query.getPool();
        OmeaObject object;
        synchronized (MemoryContext.this) {
          // The counter is shared, so it is advanced under the context's lock to give each built
          // object its own key.
          object = pool.getFactory().createObject(pool.getObjectId(Long.valueOf(++sequence)), false);
        }
        pool.getFactory().signObject(object);
        return object;
      }

      public QueryResult select(Query query)
      {
        synchronized (MemoryContext.this) { // the store shows the transaction's changes while it selects
          // A copy of the committed store, put back in the finally block, so the changes never
          // outlive this select even if it throws.
          Map before = new LinkedHashMap(store);
          for (Iterator i = changes.iterator(); i.hasNext();) {
            OmeaObject object = (OmeaObject) i.next();
            if (object.isPermanent())
              store.put(object.getId(), object);
            else
              store.remove(object.getId());
          }
          try {
            return MemoryContext.this.select(query);
          } finally {
            store.clear();
            store.putAll(before);
          }
        }
      }

      // Gets go straight to the committed store, so unlike select they don't see this
      // transaction's changes.
      public OmeaObject get(OmeaObjectId id) throws OmeaException { return MemoryContext.this.get(id); }

      public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
      {
        return MemoryContext.this.get(id, errorIfNone);
      }

      public TransactionNoticeDeliverConfirmation commitAndClose()
      {
        // Each recorded object is signed and applied in recording order under the lock, so a later
        // entry for the same id wins.
        synchronized (MemoryContext.this) {
          for (Iterator i = changes.iterator(); i.hasNext();) {
            OmeaObject object = (OmeaObject) i.next();
            ((SimplePool) object.getPool()).getFactory().signObject(object);
            if (object.isPermanent())
              store.put(object.getId(), object);
            else
              store.remove(object.getId());
          }
        }
        return createExternalTransactionNotice(created, changed, deleted);
      }

      // Changes reach the store only inside select or at commit, so rollback has nothing to undo
      // and only records the id.
      public void rollbackAndClose() { rolledBack.add(id); }
    };
  }
}

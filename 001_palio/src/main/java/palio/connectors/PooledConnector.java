/*
 * Manages a pool of PooledConnection objects kept in three places: a free list, a map from thread
 * to connection for ordinary borrowing (busy), and a map from thread to connection pinned for a
 * transaction (dedicated). getConnection prefers the thread's dedicated connection, then a free
 * one. It waits on the free list when the limit is reached, and otherwise creates a connection
 * through reconnect and the subclass's newConnection. putConnection, unsetDedicated and the
 * periodic checkers return connections to the free list and notify waiters. Dedicated connections
 * carry a nesting level, so nested setDedicated calls share one connection until the last
 * unsetDedicated.
 */
package palio.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.PalioServer;

/**
 * Connector keeping a pool of connections: free ones, ones busy for a thread
 * and ones dedicated to a thread (transactions).
 */
public abstract class PooledConnector extends Connector {
  //Free
  private final   LinkedList                free    = new LinkedList();
  /**
   * Both maps are keyed by Thread. Each lock, on a map or on free, guards only that collection,
   * and no method here holds two of them at once.
   */
  private final   Map                       busyMap = new HashMap(51);
  private final   Map                       dedicatedMap = new HashMap(51);

  /**
   * Upper bound on busy plus dedicated connections together; free connections are not counted.
   */
  private int maxConnections;

  public PooledConnector(String url, Properties properties) {
    super(url, properties);
    // A missing, zero or negative maxConnections means no limit and is stored as
    // Integer.MAX_VALUE. A non-numeric value throws NumberFormatException from the constructor.
    String tmp = properties.getProperty("maxConnections");
    if (tmp!=null) {
      maxConnections = Integer.parseInt(tmp);
    }
    if (maxConnections<=0) maxConnections = Integer.MAX_VALUE;
  }

  public void init() {
    super.init();
    // Registers the two public checker methods by name with PalioServer for this instance, with a
    // 60000 ms value, so connections held by dead threads are reclaimed later.
    PalioServer.registerMethod(this, "DedicateChecker", instance, 60000L);
    PalioServer.registerMethod(this, "BusyChecker", instance, 60000L);
  }

  /**
   * Subclasses build a connection, given the broken one as a prototype, or null for a fresh one.
   */
  protected abstract PooledConnection newConnection(PooledConnection prototype) throws Exception;
  abstract void refreshConnection(PooledConnection connection) throws Exception;
  /**
   * Walks the cluster ring starting after this connector and returns the first connection any
   * other member hands out. Once the walk comes back to this connector every member has failed,
   * and the original error is thrown. Example: with members A, B and C, called from A, it tries B,
   * then C, then stops at A.
   */
  private
  PooledConnection getClusterConnection(Throwable ex) throws PalioException  {
    PooledConnector nextConnector = (PooledConnector)cluster.nextConnector(this);
    while(nextConnector!=this) {
      try {
        return nextConnector.getConnection();
      } catch(Throwable ee) {
        nextConnector = (PooledConnector)cluster.nextConnector(nextConnector);
      }
    }
    throw PalioException.putException(nameForLog, ex);
  }
  protected final
  PooledConnection reconnect(PooledConnection connection, Throwable ex) throws PalioException  {
    // With an existing connection, a refresh is tried first. If the refresh succeeds, the original
    // error ex is still thrown, wrapped by putException.
    if (connection != null) {
      try {
        connection.refresh();
      } catch(Throwable exx) {
         // A connection that cannot be refreshed is closed, and so are this connector's free
         // connections.
         connection.close();
         close();
         // For a dedicated connection no replacement is returned. When there is a cluster, a
         // member's connection is fetched and handed to putConnection; either way a PalioException
         // with code 1 is thrown.
         if (connection.isDedicated()) {
           if (cluster != null) {
             connection = getClusterConnection(exx);
             putConnection(connection);
           }
          throw new PalioException(1, nameForLog, exx);
        }
        try {
          // A non-dedicated connection is replaced by one built from it as prototype. If that
          // fails, a cluster member's connection is used; otherwise ex is thrown.
          return newConnection(connection);
        } catch(Throwable eee) {
          if (cluster != null) return getClusterConnection(ex);
          throw PalioException.putException(nameForLog, ex);
        }
      }
      throw PalioException.putException(nameForLog, ex);
    }
    // With no connection, as when getConnection needs a new one, a fresh one is built from a null
    // prototype, with the same cluster fallback.
    try {
      return newConnection(connection);
    } catch(Throwable exx) {
      if (cluster != null) return getClusterConnection(exx);
      throw PalioException.putException(nameForLog, exx);
    }
  }
  
  protected final PooledConnection getConnection() throws PalioException {
    //Get connection from list or create new
    //Check Dedicated
    PooledConnection conn = null;
    synchronized(dedicatedMap) {
    	conn = (PooledConnection) dedicatedMap.get(Thread.currentThread());
    }
    // A thread holding a dedicated connection always gets that same one back, so every statement
    // in its transaction uses it. Otherwise a connection is borrowed into busyMap, with
    // dedicatedMap counted against the limit.
    if(conn == null) return getConnection(busyMap, dedicatedMap);
    //Dedicated connection
    return conn;
  } 
  
  private
  PooledConnection getConnection(Map usingMap, Map otherMap) throws PalioException {
    // 1. free
    while(true) {
      // The size test outside the lock is only a hint; the emptiness check under the lock decides,
      // and a miss loops back.
      if(free.size() > 0) {
        PooledConnection conn;
        synchronized(free) {
          conn = free.isEmpty() ? null : (PooledConnection)free.remove(0);
        }
        if (conn == null) continue; // taken by another thread meanwhile
        synchronized(usingMap) {
          usingMap.put(Thread.currentThread(), conn);
        }
         return conn;
      }

      // 2. all used
      if (usingMap.size() + otherMap.size() >= maxConnections) {
        // When busy plus dedicated reach maxConnections, the thread waits on free until
        // putConnection, unsetDedicated or a checker adds a connection and notifies, then starts
        // over. Example: with maxConnections 2 and two threads holding connections, a third thread
        // waits.
        synchronized(free) {
          try {
        	if (free.isEmpty()) free.wait(); // one put back since the count above is taken, not waited for
          } catch(InterruptedException e) {throw new PalioException(nameForLog, e);}
        }
        continue;
      }

      // 3. create new
      PooledConnection conn;
      try {
        // A new connection is made through reconnect with no prototype, so the cluster fallback
        // applies. It is recorded under the current thread in whichever map was passed in.
        conn = reconnect(null, null);
        synchronized(usingMap) {
          usingMap.put(Thread.currentThread(), conn);
        }
        return conn;
      } catch(Exception e) {throw new PalioException(nameForLog, e);}
    }
  }

  protected final void putConnection(PooledConnection connection) {
    //Check
    synchronized(busyMap) {
      // The thread's busy entry is dropped first, whatever is passed in, including null.
      busyMap.remove(Thread.currentThread());
    }
    if (connection != null) {
      //Dedicated
      if (connection.isDedicated()) return;
      //Another connector
      if (connection.getConnector() != this) {
        // A connection borrowed from another cluster member goes back to that member's pool.
        connection.getConnector().putConnection(connection);
      }
      //This connector
      else {
        // A closed connection is dropped rather than returned to the free list; notify wakes one
        // waiting thread.
        if (connection.isOpen()) {
          synchronized(free) {
            free.add(connection);
            free.notify();
          }
        }
      }
    }
  }

  /**
   * The first call from a thread takes a connection straight into dedicatedMap, with busyMap
   * counted against the limit; later calls from the same thread only raise its level. Example: two
   * calls leave one connection at level 2.
   */
  protected final void setDedicated(String log, String nestedLog) throws PalioException {
    PooledConnection conn = null;
    synchronized(dedicatedMap) {
        conn = (PooledConnection) dedicatedMap.get(Thread.currentThread());
    }
    if(conn == null) {
      conn = getConnection(dedicatedMap, busyMap);
      if (traceWrite) log(log);
    } else {
      if (traceWrite) log(nestedLog);
    }
    conn.increaseDedicated();
  }
  protected final void unsetDedicated(String log, String nestedLog) {
    PooledConnection connection;
    synchronized(dedicatedMap) {
    	// The entry is removed, and put back if the level stays above zero. Example: level 2 drops
    	// to 1 and the entry returns; level 1 drops to 0 and the connection goes to the free list.
    	connection = (PooledConnection)dedicatedMap.remove(Thread.currentThread());
    }
    // If the thread has no dedicated connection nothing happens; a closed connection is dropped
    // without lowering its level or logging.
    if (connection!=null && connection.isOpen()) {
      int ded = connection.decreseDedicated();
      if(ded <= 0) {
        synchronized(free) {
          free.add(connection);
          free.notify();
        }
        if (traceWrite) log(log);
      } else {
        synchronized(dedicatedMap) {
        	dedicatedMap.put(Thread.currentThread(), connection);
        }
        if (traceWrite) log(nestedLog);
      }
    }
  }

  protected final int getDedicatedLevel() {
    PooledConnection conn = null;
    synchronized(dedicatedMap) {
    	conn = (PooledConnection) dedicatedMap.get(Thread.currentThread());
    }
    // Zero when the thread holds no dedicated connection.
    if (conn != null) return conn.dedicatedLevel();
    return 0;
  }

  protected final void refresh() throws PalioException {
    PooledConnection conn = null;
    // Only free connections are refreshed, and the free lock is held throughout, so no other
    // thread can take one meanwhile. A connection whose refresh fails is closed, with close errors
    // ignored, and removed from the pool.
    synchronized(free) {
      Iterator iter = free.iterator();
      while (iter.hasNext()) {
        try {
          conn = (PooledConnection)iter.next();
          conn.refresh();
          Logger.info(instance, "Connection refreshed.");
        } catch(Throwable e) {
          Logger.error(instance, "Can't refresh.", e);
          try {
            conn.close();
          } catch(Throwable ee) {} 
          iter.remove();
        }
      }
    }
  }

  public final void close() {
  	//1. Free Connection
    if(free.size()>0) {
      // Free connections are moved to a copy under the lock, and every waiter is woken to loop
      // again. Busy and dedicated connections are not closed here.
      LinkedList newList = new LinkedList();
      synchronized(free) {
        newList.addAll(free);
        free.clear();
        free.notifyAll();//Wake up threads waiting for a free connection.
      }
      final Iterator iter = newList.iterator();
      // run() executes the closing in the calling thread
      new Thread("jPALIO - "+instance.getName()+" - Connector "+name+" - PooledConnector closing") {
      	public void run() {
          while(iter.hasNext()) {
    		  PooledConnection conn = (PooledConnection)iter.next();
    		  conn.close();
    		}
    	}
      }.run();
    }
  }

  public String info() {
	// The counts are read without locking, so they are only a snapshot; the text contains HTML
	// bold tags.
	return new StringBuffer(128)
		.append(super.info())
		.append(" | ")
		.append("dedicated: <b>")
		.append(dedicatedMap.size())
		.append("</b>, ")
		.append("busy: <b>")
		.append(busyMap.size())
		.append("</b>, ")
		.append("free: <b>")
		.append(free.size())
		.append("</b>")
    .toString();
  }

  /**
   * Entries whose thread is no longer alive are removed under the map lock. Open connections among
   * them are reset outside that lock, then all added to free, waking every waiter; closed ones are
   * dropped.
   */
  private void check(Map map, String name) {
    LinkedList deadThreads = new LinkedList();
    Iterator iter;
    synchronized(map) {
      iter = map.entrySet().iterator();
      while(iter.hasNext()) {
        Map.Entry client = (Map.Entry)iter.next();
        Thread thread = (Thread)client.getKey();
        if (!thread.isAlive()) {
          //Free
          PooledConnection conn = (PooledConnection)client.getValue();
          //Remove from current map
          iter.remove();
          if(conn.isOpen()) deadThreads.add(conn);
        }
      }
    }
    iter = deadThreads.iterator();
    while(iter.hasNext()) {
      PooledConnection conn = (PooledConnection)iter.next();
      conn.reset();
      if (traceWrite) log("RESET "+name);
    }
    synchronized(free) {
      free.addAll(deadThreads);
      free.notifyAll();
    }
  }

  /**
   * Registered by name in init; each checker scans one map for dead threads.
   */
  public void DedicateChecker() {
    check(dedicatedMap, "dedicated connection");
  }
  public void BusyChecker() {
    check(busyMap, "busy connection");
  }
  /**
   * Resets an open connection and returns it to the free list; null or closed connections are
   * ignored.
   */
  private void freeConnection(PooledConnection connection, String log) {
    if (connection!=null && connection.isOpen()) {
      connection.reset();
      synchronized(free) {
        free.add(connection);
        free.notify();
      }
      if (traceWrite) log("RESET "+log);
    }
  }

  /**
   * Releases both the dedicated and the busy connection of the calling thread, whatever the
   * dedicated level, so neither stays bound to it.
   */
  public final void clearThreadResources() {
    PooledConnection connection;
    synchronized(dedicatedMap) {
      connection = (PooledConnection)dedicatedMap.remove(Thread.currentThread());
    }
    freeConnection(connection, "dedicated connection");
    synchronized(busyMap) {
      connection = (PooledConnection)busyMap.remove(Thread.currentThread());
    }
    freeConnection(connection, "busy connection");
  }
}

/*
 * Routes work to one connector at a time, chosen from a space-separated "pool" of connector names
 * looked up through instance. getConnector lazily picks the connector at index, and nextConnector
 * moves index on cyclically when a caller reports the current one, closing both the old and the
 * new connector. init links each pooled connector back to this cluster, and close and refresh pass
 * through to the pooled or current connectors.
 */
package palio.connectors;

import java.util.Properties;

import palio.Logger;
import palio.PalioException;

public class ClusterConnector extends Connector {
  
  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("cluster");
  }
  
  protected String[] pool;
  protected int index = 0;
  
  protected Connector current;
  
  public ClusterConnector(String url, Properties properties) throws PalioException {
    super(url, properties);
    
    String names = properties.getProperty("pool");
    if (names != null) {
      pool = names.split(" ");
      index = 0;
    } else {
      throw new PalioException(nameForLog + ' ' + "No pool defined");
    }
  }

  public void init() {
    for (int i = 0; i < pool.length; i++) {
      instance.getConnector(pool[i]).setCluster(this);
    }
  }

  public void updateDatabase() throws PalioException {
  }
  
  public void close() {
    for (int i = 0; i < pool.length; i++) {
      instance.getConnector(pool[i]).close();
    }
  }

  protected void refresh() throws PalioException {
    if (current != null) {
      current.refresh();
    }
  }

  Connector nextConnector(Connector actual) {
    synchronized (this) {
      // Only a caller still holding current triggers a switch, so several callers reporting the
      // same connector advance the pool just once.
      if (actual == current) {
        current.close();
        // Wraps around, so with three names index 2 goes back to 0.
        index = ++index < pool.length ? index : 0;
        
        Connector next = instance.getConnector(pool[index]);
        Logger.warn(instance, "Change cluster connector: " + name +
            " from " + current.getName() + " to " + next.getName());
        current = next;
        current.close();
      }
    }
    return current;
  }
  
  public Connector getConnector() {
    if (current == null) {
      synchronized (this) {
        current = instance.getConnector(pool[index]);
      }
    }
    return current;
  }

  public String info() {
    return super.info() + " | Current: " + pool[index];
  }

}

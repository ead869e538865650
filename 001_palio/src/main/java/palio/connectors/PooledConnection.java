package palio.connectors;

import palio.PalioException;

/**
 * One physical connection of a PooledConnector with its transaction (dedication) level.
 */
public abstract class PooledConnection {

  private final PooledConnector connector;
  private int dedicated = 0;

  public PooledConnection(PooledConnector connector) {
    this.connector = connector;
  }

  public final PooledConnector getConnector() {
    return connector;
  }

  public abstract boolean isOpen();

  public abstract void close();

  public void refresh() throws Exception {
    connector.refreshConnection(this);
  }

  public final boolean isDedicated() {
    return dedicated > 0;
  }

  public final int dedicatedLevel() {
    return dedicated;
  }

  public void increaseDedicated() throws PalioException {
    dedicated++;
  }

  public int decreseDedicated() {
    return dedicated > 0 ? --dedicated : 0;
  }

  /**
   * Brings a connection left by a thread back to a clean, not dedicated state.
   */
  public void reset() {
    dedicated = 0;
  }
}

package palio.connectors;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Pooled FTP connection of FTPConnector (placeholder for issue [connectors]).
 */
public class FTPConnection extends PooledConnection {

  public FTPConnection(FTPConnector connector, FTPClient client) {
    super(connector);
    throw new UnsupportedOperationException("[connectors]");
  }

  void init(FTPClient client) {
    throw new UnsupportedOperationException("[connectors]");
  }

  public FTPClient getClient() {
    throw new UnsupportedOperationException("[connectors]");
  }

  public boolean isOpen() {
    throw new UnsupportedOperationException("[connectors]");
  }

  public void close() {
    throw new UnsupportedOperationException("[connectors]");
  }
}

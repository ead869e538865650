package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Connector sending its calls to a remote jPALIO instance; base of PalioConnector
 * (placeholder for issue [connectors]).
 */
public class RemoteConnector extends PooledConnector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("remote://");
  }

  protected String host;
  protected int port;
  protected String remoteInstance;

  public RemoteConnector(String url, Properties properties) {
    super(url, properties);
    throw new UnsupportedOperationException("[connectors]");
  }

  protected void parseURL(String URL) {
    throw new UnsupportedOperationException("[connectors]");
  }

  protected Object sendRequest(String method, Object[] args) throws PalioException {
    throw new UnsupportedOperationException("[connectors]");
  }

  protected PooledConnection newConnection(PooledConnection prototype) throws Exception {
    throw new UnsupportedOperationException("[connectors]");
  }

  void refreshConnection(PooledConnection connection) throws Exception {
    throw new UnsupportedOperationException("[connectors]");
  }
}

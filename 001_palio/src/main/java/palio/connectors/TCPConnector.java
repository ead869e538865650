package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Connector naming a tcp://host:port address for an instance's code; it keeps no connection open.
 */
public class TCPConnector extends Connector {

  public static boolean acceptsURL(String URL) {
    return URL.startsWith("tcp://");
  }

  public TCPConnector(String url, Properties properties) {
    super(url, properties);
  }

  public void close() {
  }

  protected void refresh() throws PalioException {
  }
}

package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Connector for ldap:// and ldaps:// URLs (placeholder for issue [connectors]).
 */
public class LDAPConnector extends Connector {

  public static boolean acceptsURL(String URL) {
    return URL.startsWith("ldap://") || URL.startsWith("ldaps://");
  }

  public LDAPConnector(String url, Properties properties) {
    super(url, properties);
    throw new UnsupportedOperationException("[connectors]");
  }

  public void close() {
    throw new UnsupportedOperationException("[connectors]");
  }

  protected void refresh() throws PalioException {
    throw new UnsupportedOperationException("[connectors]");
  }
}

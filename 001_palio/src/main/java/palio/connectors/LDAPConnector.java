package palio.connectors;

import java.util.Properties;

import palio.PalioException;

/**
 * Connector naming an ldap:// or ldaps:// directory for an instance's code; it keeps no connection open.
 */
public class LDAPConnector extends Connector {

  public static boolean acceptsURL(String URL) {
    return URL.startsWith("ldap://") || URL.startsWith("ldaps://");
  }

  public LDAPConnector(String url, Properties properties) {
    super(url, properties);
  }

  public void close() {
  }

  protected void refresh() throws PalioException {
  }
}

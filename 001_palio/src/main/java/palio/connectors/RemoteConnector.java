package palio.connectors;

import java.net.URI;
import java.util.Properties;

import palio.PalioException;
import palio.listeners.WriterService;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/**
 * Connector sending its calls (method, arguments) to the WriterService of another server, netobjects://host:port/instance;
 * a pooled connection is one omea socket, so a transaction (dedicated connection) stays on one server thread.
 */
public class RemoteConnector extends PooledConnector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("netobjects://");
  }

  protected String host;
  protected int port;
  protected String remoteInstance;

  public RemoteConnector(String url, Properties properties) {
    super(url, properties);
    parseURL(url);
  }

  protected void parseURL(String URL) {
    URI uri = URI.create(URL);
    host = uri.getHost();
    port = uri.getPort();
    remoteInstance = uri.getPath().substring(1);
  }

  /** The result of the remote call; an error the server answers is thrown. */
  protected Object sendRequest(String method, Object[] args) throws PalioException {
    RemoteConnection connection = (RemoteConnection) getConnection();
    Object result;
    try {
      try {
        result = connection.send(method, args);
      } catch (OmeaIOException e) {
        connection = (RemoteConnection) reconnect(connection, e);
        result = connection.send(method, args);
      }
    } catch (OmeaException e) {
      throw new PalioException(nameForLog, e);
    } finally {
      putConnection(connection);
    }
    if (result instanceof PalioException) {
      throw (PalioException) result;
    }
    if (result instanceof Throwable) {
      throw new PalioException(nameForLog + ' ' + method, (Throwable) result);
    }
    return result;
  }

  protected PooledConnection newConnection(PooledConnection prototype) throws Exception {
    DefaultClient client = new DefaultClient(host, port, 1, new GenericClient.Delegate() {
      public void subscriptionStarted() {
      }

      public void subscriptionFailed(OmeaException e) {
      }

      public void authorization(Call call) throws OmeaException {
        call.say(remoteInstance);
      }
    }, new DefaultTimeouts());
    try {
      client.finishCall(client.newCall(WriterService.SERVICE)); // connects and is authorized
    } catch (OmeaException e) {
      client.shutdown();
      throw e;
    }
    return new RemoteConnection(this, client);
  }

  void refreshConnection(PooledConnection connection) throws Exception {
    ((RemoteConnection) connection).client.ping();
  }

  /** One socket to the writer service: an omea client of a single call. */
  private static final class RemoteConnection extends PooledConnection {
    private final DefaultClient client;

    RemoteConnection(RemoteConnector connector, DefaultClient client) {
      super(connector);
      this.client = client;
    }

    Object send(String method, Object[] args) throws OmeaException {
      Call call = client.newCall(WriterService.SERVICE);
      try {
        call.say(new Object[]{method, args});
        return call.listenTo();
      } finally {
        client.finishCall(call);
      }
    }

    public boolean isOpen() {
      return client.isOperating();
    }

    public void close() {
      if (client.isOperating()) {
        client.shutdown();
      }
    }

    /** Ends, rolled back, the transaction the server still holds for this connection. */
    public void reset() {
      try {
        if (dedicatedLevel() > 0) {
          send("rollback", null);
        }
        for (int i = dedicatedLevel(); i > 0; i--) {
          send("transactionStop", null);
        }
      } catch (OmeaException e) {
        close();
      }
      super.reset();
    }
  }
}

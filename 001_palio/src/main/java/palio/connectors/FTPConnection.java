/*
 * Wraps one FTPClient as a pooled connection, which counts as open while the client is connected.
 * Closing logs out if still connected and then always disconnects, ignoring I/O errors from either
 * step.
 */
package palio.connectors;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Pooled FTP connection of FTPConnector: one logged-in FTPClient.
 */
public class FTPConnection extends PooledConnection {

  private FTPClient client;

  public FTPConnection(FTPConnector connector, FTPClient client) {
    super(connector);
    this.client = client;
  }

  void init(FTPClient client) {
    this.client = client;
  }

  public FTPClient getClient() {
    return client;
  }

  public boolean isOpen() {
    return client.isConnected();
  }

  public void close() {
    try {
      if (client.isConnected()) {
        client.logout();
      }
    } catch (IOException e) {
    } finally {
      try {
        client.disconnect();
      } catch (IOException e) {
      }
    }
  }
}

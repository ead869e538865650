package palio.connectors;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import palio.Logger;
import palio.PalioException;

public class FTPConnector extends PooledConnector {

  protected static boolean acceptsURL(String URL) {
    return URL.startsWith("ftp://");
  }

  private final String host;
  private final int port;
  private final String user;
  private final String password;

  public FTPConnector(String url, Properties properties) {
    super(url, properties);
    // ftp://192.168.1.20/
    // ftp://192.168.1.20:21/
    //       .  .  .  .
    //0     1  2  3  4
    String[] splitted = url.split("[:/]");
    host = splitted[3];
    port = splitted.length == 5 ? Integer.parseInt(splitted[4]) : FTPClient.DEFAULT_PORT;
    user = properties.getProperty("user");
    password = properties.getProperty("password");

    traceWrite = traceRead || traceWrite || traceExecute;
  }

  protected PooledConnection newConnection(PooledConnection conn) throws PalioException {
    try {
      FTPClient ftp = new FTPClient();
      // With remote verification off, commons-net accepts data connections from a host other than
      // the one on the control connection.
      ftp.setRemoteVerificationEnabled(false);
      ftp.connect(host, port);
      ftp.login(user, password);
      // Only the NOT_LOGGED_IN reply is treated as a failed login. Any other reply is logged and
      // the connection is used.
      if (ftp.getReplyCode() == FTPReply.NOT_LOGGED_IN) {
        throw new PalioException(nameForLog + ' ' + ftp.getReplyString());
      }
      Logger.info(instance, ftp.getReplyString());
      ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
      // A non-null conn is an existing pool entry. It is re-initialised with the new client so the
      // same wrapper object is kept.
      if (conn != null) {
        ((FTPConnection) conn).init(ftp);
        return conn;
      } else {
        return new FTPConnection(this, ftp);
      }
    } catch (IOException e) {
      throw new PalioException(nameForLog, e);
    }
  }

  void refreshConnection(PooledConnection connection) throws Exception {
    ((FTPConnection) connection).getClient().getSystemName();
  }

  public void retriveFile(String remotePath, String localPath) throws PalioException {
    FTPClient c = null;
    FTPConnection conn = null;
    BufferedOutputStream os = null;
    try {
      conn = (FTPConnection) getConnection();
      c = conn.getClient();
      os = new BufferedOutputStream(new FileOutputStream(localPath));
      // A false result means the server refused the transfer. Its reply text becomes the exception
      // message.
      if (!c.retrieveFile(remotePath, os)) throw new PalioException(nameForLog + ' ' + c.getReplyString());
    } catch (FileNotFoundException ex) {
      throw new PalioException(ex);
    } catch (IOException ex) {
      // When the connection returned by reconnect is null, the failure is reported as "Reconnect
      // failed".
      conn = (FTPConnection) reconnect(conn, ex);
      try {
        if (conn != null) {
          os.close(); // the file is written again from its start
          os = new BufferedOutputStream(new FileOutputStream(localPath));
          if (!conn.getClient().retrieveFile(remotePath, os)) throw new PalioException(nameForLog + ' ' + conn.getClient().getReplyString());
        } else {
          throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"));
        }
      } catch (IOException ex1) {
        throw new PalioException(nameForLog, ex1);
      }
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
      }
      // Runs on every path and hands back whichever connection is held at that point: the
      // original, the reconnected one, or null.
      this.putConnection(conn);
    }
  }

  /**
   * Mirror of retriveFile that uploads the local file to remotePath. It follows the same
   * single-retry path on IOException.
   */
  public void storeFile(String remotePath, String localPath) throws PalioException {
    FTPClient c = null;
    FTPConnection conn = null;
    BufferedInputStream is = null;
    try {
      conn = (FTPConnection) getConnection();
      c = conn.getClient();
      is = new BufferedInputStream(new FileInputStream(localPath)); 
      if (!c.storeFile(remotePath, is)) throw new PalioException(nameForLog + ' ' + c.getReplyString());
    } catch (FileNotFoundException ex) {
      throw new PalioException(ex);
    } catch (IOException ex) {
      conn = (FTPConnection) reconnect(conn, ex);
      try {
        if (conn != null) {
          is.close(); // the file is sent again from its start
          is = new BufferedInputStream(new FileInputStream(localPath));
          if (!conn.getClient().storeFile(remotePath, is)) throw new PalioException(nameForLog + ' ' + conn.getClient().getReplyString());
        } else {
          throw new PalioException(nameForLog, new NullPointerException("Reconnect failed"));
        }
      } catch (IOException ex1) {
        throw new PalioException(nameForLog, ex1);
      }
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
      }
      this.putConnection(conn);
    }

  }

}

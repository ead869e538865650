/*
 * Abstract base for connectors that reach data sources. The static factory builds a concrete
 * connector in one of two ways: by reflection from an explicitly given class, or by asking each
 * known subclass in a fixed order whether it accepts the URL. The chosen object then gets its
 * name, refresh interval and trace flags through the private init. After that, setInstance may be
 * called once, and the public init() registers periodic refresh with the server using whatever
 * instance is set at that moment. The logging helpers prefix every message with nameForLog. The
 * query logger adds session, page and object context taken from the current request.
 */
package palio.connectors;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.pelements.PSession;

public abstract class Connector {

  /**
   * Reflection failures are wrapped in PalioException. When no class is given and no subclass
   * accepts the URL, the factory throws "No Driver can service this URL".
   */
  public static final Connector getConnector(Class connectorClass, String name, String url,
      Properties properties, int refresh,
      boolean traceRead, boolean traceWrite, boolean traceExecute) throws PalioException {
    Object o = null;
    if (connectorClass != null) {
      try {
        // getConstructor finds only a public (String, Properties) constructor. Anything thrown
        // inside that constructor arrives here wrapped in an InvocationTargetException.
        o = connectorClass.getConstructor(String.class, Properties.class).
            newInstance(url, properties);
      } catch (NoSuchMethodException e) {
        throw new PalioException(e);
      } catch (InstantiationException e) {
        throw new PalioException(e);
      } catch (IllegalAccessException e) {
        throw new PalioException(e);
      } catch (InvocationTargetException e) {
        throw new PalioException(e);
      }
    } else if (PalioConnector.acceptsURL(url)) {
      o = new PalioConnector(url, properties);
    } else if (RemoteConnector.acceptsURL(url)) {
      o = new RemoteConnector(url, properties);
    } else if (OracleConnector.acceptsURL(url)) {
      o = new OracleConnector(url, properties);
    } else if (HSQLDBConnector.acceptsURL(url)) {
      o = new HSQLDBConnector(url, properties);
    } else if (PostgreSQLConnector.acceptsURL(url)) {
      o = new PostgreSQLConnector(url, properties);
    } else if (TCPConnector.acceptsURL(url)) {
      o = new TCPConnector(url, properties);
    } else if (LDAPConnector.acceptsURL(url)) {
      o = new LDAPConnector(url, properties);
    } else if (FTPConnector.acceptsURL(url)) {
      o = new FTPConnector(url, properties);
    } else if (DB2SQLConnector.acceptsURL(url)) {
      o = new DB2SQLConnector(url, properties);
    } else if (MSSQLConnector.acceptsURL(url)) {
      o = new MSSQLConnector(url, properties);
    } else if (ClusterConnector.acceptsURL(url)) {
      o = new ClusterConnector(url, properties);
    }
    if (o != null) {
      ((Connector) o).init(name, refresh, traceRead, traceWrite, traceExecute);
      return (Connector) o;
    }
    throw new PalioException("No Driver can service this URL: " + url);
  }

  protected ClusterConnector cluster = null;

  protected String name;
  protected String nameForLog;
  protected Instance instance;

  protected String url;
  protected Properties properties;

  protected boolean traceRead;
  protected boolean traceWrite;
  protected boolean traceExecute;

  protected int refreshInterval;

  /**
   * A connector joins at most one cluster. Passing null is always allowed and clears the link, but
   * setting a second non-null cluster throws.
   */
  void setCluster(ClusterConnector connector) {
    if (cluster != null && connector != null) {
      throw new RuntimeException("Connector can be only in one cluster");
    }
    cluster = connector;
  }

  /**
   * Static methods are not overridden, so this base version is never reached by the factory. The
   * factory calls each subclass's own static acceptsURL directly, while this one always throws.
   */
  protected static boolean acceptsURL(String URL) throws PalioException {
    throw new PalioException("You must implement this method.");
  }

  public Connector(String url, Properties properties) {
    this.url = url;
    this.properties = properties;
  }

  private void init(String name, int refresh,
      boolean traceRead, boolean traceWrite, boolean traceExecute) {
    this.name = name;
    nameForLog = "Connector " + name;

    // The refresh argument is in minutes; for example, 5 becomes 300000 ms. Zero or a negative
    // value leaves refreshInterval non-positive, and init() then schedules nothing.
    this.refreshInterval = 60000 * refresh;
    
    this.traceRead = traceRead;
    this.traceWrite = traceWrite;
    this.traceExecute = traceExecute;
  }

  public void init() {
    if (refreshInterval > 0) {
      // The method is registered by its name "refresh", to be run every refreshInterval
      // milliseconds.
      PalioServer.registerMethod(this, "refresh", instance, refreshInterval);
    }
  }
  
  public abstract void close();

  protected abstract void refresh() throws PalioException;

  /**
   * The instance can be set only once. A second call throws, even if it passes the same instance.
   */
  public final void setInstance(Instance instance) throws PalioException {
    if (this.instance != null) {
      throw new PalioException(nameForLog + " Method setInstance can be only once initialized");
    }
    this.instance = instance;
  }

  public final String getName() {
    return name;
  }

  protected final void log(String message) {
    Logger.info(instance, nameForLog + ' ' + message);
  }

  protected final void logError(String message) {
    Logger.error(instance, nameForLog + ' ' + message);
  }

  protected final void log(String message, Throwable ex) {
    Logger.error(instance, nameForLog + ' ' + message, ex);
  }

  /**
   * Builds one info line from the connector name, option, user, session, page, object, query,
   * parameters, row window, result count and time. The buffer is pre-sized from an estimate of the
   * line's final length.
   */
  final void log(String query, Object[] params,
      long start, int count,
      int resultCount, 
      long time,
      String option) {
    Long sessionID = null;
    Long userID = null;
    Long pageID = null;
    Long objectID = null;
    String userName = null;
    String pageCode = null;
    String objectCode = null;
    
    Current current = Instance.getCurrent();
    // The estimate starts from the query length and then adds the lengths of the user name, page
    // code and object code when they are present.
    int stringCount = query.length();
    if (current != null) {
      PSession session = Instance.getCurrent().getSession();
      if (session != null) {
        sessionID = session.getID();
        userID = session.getUserID();

        userName = session.getUserName();
        if (userName != null) stringCount += userName.length(); // none in a session without log-in
      }
      pageID = current.getPageID();
      if (pageID != null) {
        pageCode = current.getPageCode();
        stringCount += pageCode.length();
      }
      ObjectExecutionContext object = current.getObjectExecutionContext();
      if (object != null) {
        objectID = object.getID();
        objectCode = object.getCode();
        stringCount += objectCode.length();
      }
    }
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (params[i] instanceof String) {
          // Each String parameter counts its length plus 3, matching the " ; " separator. Any
          // other value is guessed at 30 characters. For example, {"abc", 7L} adds 6 + 30 = 36.
          stringCount += ((String) params[i]).length() + 3;
        } else {
          stringCount += 30;
        }
      }
    }
    if (option != null) {
      stringCount += option.length();
    }
    // A further 200 characters cover the fixed labels and the numeric IDs.
    stringCount += 200;
    StringBuilder buf = new StringBuilder(stringCount).append(nameForLog);
    if (option != null) {
      buf.append(" | ").append(option);
    }
    if (sessionID != null) {
      if (userID != null) {
        buf.append(" | User ").append(userID).append(" (").append(userName).append(')');
      }
      buf.append(" | Session ").append(sessionID);
    }
    if (pageID != null) {
      buf.append(" | Page: ").append(pageID).append(" (").append(pageCode).append(')');
    }
    if (objectID != null) {
      buf.append(" | Object: ").append(objectID).append(" (").
        append(objectCode).append(')');
    }
    buf.append(" | [\"").append(query).append("\"] | ");
    if (params != null) {
      buf.append("[");
      int len = params.length;
      int cond = len - 1;
      for (int i = 0; i < len; i++) {
        // Date parameters are formatted with Utils.timeStampFormat1. Anything else goes through
        // StringBuilder.append, so a null parameter prints as "null".
        if (params[i] != null && params[i] instanceof Date) {
            buf.append(Utils.timeStampFormat1.format((Date) params[i]));
        } else {
          buf.append(params[i]);
        }
        // The separator is written between items only, never after the last one.
        if (i != cond) {
          buf.append(" ; ");
        }
      }
      buf.append("] | ");
    }
    // The row window appears only when start > 0. The result count appears only when it is 0 or
    // more, so callers pass -1 to leave it out.
    if (start > 0) {
      buf.append("Rows: from ").append(start).append(", count ").
          append(count).append(" | ");
    }
    if (resultCount > -1) {
      buf.append(" Result count ").append(resultCount).append(" | ");
    }
    buf.append("Time ").append(time).append(")\n");
    Logger.info(instance, buf.toString());
    // If the estimate was too small, the builder grew. The actual and reserved lengths are then
    // reported at fatal level, after the info line itself has been written.
    if (buf.length() > stringCount) {
      Logger.fatal(instance, "Connector log count: " + buf.length() +
          ", reserved: " + stringCount);
    }
  }

  public String info() {
    // Returns, for example, "main (FTPConnector)".
    return name + " (" + this.getClass().getSimpleName() + ')';
  }

}

/*
 * Tests the PostgreSQL connector against a local server. Each test gets an empty palio_test
 * schema, created in setUp and dropped in tearDown. The helper sql runs each setup or cleanup
 * statement on a plain JDBC connection of its own. The connector itself sees only that schema,
 * through the currentSchema URL parameter.
 */
package palio.connectors;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.util.Properties;

import junit.framework.TestCase;
import palio.Current;
import palio.Instance;
import palio.PalioException;

/**
 * The PostgreSQL connector against the machine's server (127.0.0.1:5432, database test), in a schema of its own.
 */
public class PostgreSQLConnectorTest extends TestCase {
  private static final String DB = "jdbc:postgresql://127.0.0.1:5432/test";
  private SQLPalioConnector connector;

  /**
   * Opens a separate connection as postgres for each statement and closes it in finally, so a
   * failing statement does not leak a connection.
   */
  private void sql(String statement) throws Exception {
    Connection connection = DriverManager.getConnection(DB, "postgres", "");
    try {
      connection.createStatement().execute(statement);
    } finally {
      connection.close();
    }
  }

  protected void setUp() throws Exception {
    sql("drop schema if exists palio_test cascade");
    sql("create schema palio_test");
    Properties properties = new Properties();
    properties.setProperty("user", "postgres");
    connector = (SQLPalioConnector) Connector.getConnector(null, "palio", DB + "?currentSchema=palio_test",
        properties, 0, false, false, false);
    // The connector is initialised here, before any test uses it.
    connector.init();
  }

  protected void tearDown() throws Exception {
    sql("drop schema palio_test cascade");
  }

  public void testSchemaReadsAndTransactions() throws Exception {
    assertTrue(connector instanceof PostgreSQLConnector);
    connector.updateDatabase();
    // The second call runs on an up-to-date schema and must not fail.
    connector.updateDatabase();
    assertEquals("1.0.0", connector.readLine("select VALUE from P_CONFIG where KEY = 'VERSION'")[0]);
    assertEquals(Long.valueOf(101), connector.getObject(Long.valueOf(1)).getLanguageTypeId());
    assertEquals(Long.valueOf(1), connector.getPage(Long.valueOf(1)).getMimeTypeID());
    Long first = connector.getSequence("P_PRIVS_S");
    // Consecutive values of a sequence differ by exactly 1.
    assertEquals(first.longValue() + 1, connector.getSequence("P_PRIVS_S").longValue());

    connector.transactionStart();
    try {
      connector.write("insert into P_PRIVS (ID, NAME) values (1, 'gone')");
      connector.rollback();
      connector.write("insert into P_PRIVS (ID, NAME) values (2, 'kept')");
      connector.commit();
    } finally {
      connector.transactionStop();
    }
    // Only ID 2 remains: the rollback removed ID 1 before the commit.
    assertEquals(Long.valueOf(1), connector.readLine("select count(*) from P_PRIVS")[0]);
    assertEquals("kept", connector.getPriv(Long.valueOf(2)).getName());
    try {
      // Asking for a priv that does not exist throws instead of returning null.
      connector.getPriv(Long.valueOf(1));
      fail();
    } catch (PalioException e) {
    }
  }

  /** The row count of a whole read; a function's timestamp keeps its time of day. */
  public void testRowCountAndTimestampFunction() throws Exception {
    // A Current is set, with no instance, so that the read has somewhere to store the rows
    // parameter.
    Instance.setCurrent(new Current((Instance) null));
    try {
      assertEquals(2, connector.read("select 1 union select 2", Long.valueOf(1), Integer.valueOf(Integer.MAX_VALUE), "rows").size());
      // The row count of the whole read, 2, is stored under rows as a Long.
      assertEquals(Long.valueOf(2), Instance.getCurrent().getParam("rows")[0]);
    } finally {
      Instance.setCurrent(null);
    }
    sql("create function palio_test.noon() returns timestamp as 'select timestamp ''2020-01-02 12:30:00''' language sql");
    // The result keeps 12:30:00, so the time of day is not lost on the way back as a Timestamp.
    assertEquals(Timestamp.valueOf("2020-01-02 12:30:00"), connector.executeFunction("noon()", null, "Timestamp"));
  }

  /** A thread waiting for the only connection gets it when the checker takes it back from its ended owner. */
  public void testWaitingThreadGetsConnectionOfEndedThread() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("user", "postgres");
    // With one connection, the reader can only get it back from the owner.
    properties.setProperty("maxConnections", "1");
    final SQLConnector pool = (SQLConnector) Connector.getConnector(null, "pool", DB, properties, 0, false, false, false);
    Thread owner = new Thread() {
      public void run() {
        try {
          // The owner ends without transactionStop, so its thread dies still holding the only
          // connection.
          pool.transactionStart();
        } catch (PalioException e) {
        }
      }
    };
    owner.start();
    owner.join();
    final Object[] read = new Object[1];
    Thread reader = new Thread() {
      public void run() {
        try {
          read[0] = pool.readLine("select 1")[0];
        } catch (PalioException e) {
        }
      }
    };
    // Daemon, so a reader that never gets a connection cannot keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
    // Waits until the reader is blocked waiting for the connection, or has ended.
    while (reader.isAlive() && reader.getState() != Thread.State.WAITING) {
      Thread.sleep(10);
    }
    // The checker is run directly; it takes the connection back from the dead owner and hands it
    // on.
    pool.DedicateChecker();
    // Waits at most 10 s; if the reader is still blocked, read[0] stays null and the assert fails.
    reader.join(10000);
    assertEquals(Long.valueOf(1), read[0]);
  }
}

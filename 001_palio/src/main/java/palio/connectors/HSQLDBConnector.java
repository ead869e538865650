/*
 * Connects to HSQLDB and holds static helpers that the PostgreSQL and DB2 connectors also call.
 * value converts a result column to Long, BigDecimal, Date, String, byte[] or the driver's own
 * object, and sqlType maps a Java class to a java.sql.Types code. validate checks a pooled
 * connection, updateLob rewrites a LOB select as an update, and createSchema runs a schema script
 * when P_CONFIG cannot be read. The driver is instantiated in a static block, and acceptsURL
 * declines any URL when that failed.
 */
package palio.connectors;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import palio.Logger;
import palio.Messages;
import palio.PalioException;

/**
 * Connector for HSQLDB (jdbc:hsqldb:...); its static helpers are shared with the
 * PostgreSQL and DB2 connectors.
 */
public class HSQLDBConnector extends SQLPalioConnector {

  private static Driver HSQLDBDriver;

  static {
    try {
      HSQLDBDriver = (Driver) Class.forName("org.hsqldb.jdbc.JDBCDriver").getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      Logger.info("No HSQLDB Driver.");
    }
  }

  public static boolean acceptsURL(String URL) {
    return HSQLDBDriver != null && URL.startsWith("jdbc:hsqldb:");
  }

  public HSQLDBConnector(String url, Properties properties) {
    super(url, properties);
    driver = HSQLDBDriver;
  }

  public int getType() {
    return HSQL;
  }

  public Long getSequence(String sequenceName) throws PalioException {
    // HSQLDB's CALL form returns the next sequence value as a one-row, one-column result, whose
    // first value is cast to Long.
    return (Long) readLine("call next value for " + sequenceName)[0];
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
    return value(rSet, column);
  }

  protected final int resolveJavaType(Class javaClass) {
    return sqlType(javaClass);
  }

  protected final void setNull(PreparedStatement pStat, int index) throws SQLException {
    pStat.setNull(index, Types.NULL);
  }

  protected final void refreshConnection(PooledConnection connection) throws SQLException {
    validate(connection);
  }

  protected void writeClob(Clob clob, String body) throws SQLException {
    throw new SQLException("Operation not supported, writeLob writes by update");
  }

  protected void writeBlob(Blob blob, byte[] body) throws SQLException {
    throw new SQLException("Operation not supported, writeLob writes by update");
  }

  public void writeLob(String selectLob, Object[] params, Object body) throws PalioException {
    updateLob(this, selectLob, params, body);
  }

  public void updateDatabase() throws PalioException {
    createSchema(this, "schema-hsqldb.sql");
  }

  /** Column value as SQLPalioConnector expects it: Long, BigDecimal, String, byte[], java.util.Date. */
  static Object value(ResultSet rSet, int column) throws SQLException {
    ResultSetMetaData metaData = rSet.getMetaData();
    switch (metaData.getColumnType(column)) {
      case Types.TINYINT:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.BIGINT: {
        // getLong gives 0 for SQL NULL, so wasNull is needed to tell a real 0 from a null.
        long val = rSet.getLong(column);
        return rSet.wasNull() ? null : Long.valueOf(val);
      }
      case Types.NUMERIC:
      case Types.DECIMAL: {
        BigDecimal val = rSet.getBigDecimal(column);
        // The value stays a BigDecimal when the column declares a scale or the value has a real
        // fraction; otherwise it is narrowed to Long. For example, 42 in NUMERIC(10,0) becomes
        // Long 42, while 42.50 in NUMERIC(10,2) stays BigDecimal 42.50 because the declared scale
        // is 2.
        if (val == null || metaData.getScale(column) > 0 || val.stripTrailingZeros().scale() > 0) return val;
        return Long.valueOf(val.longValue());
      }
      case Types.DATE:
      case Types.TIMESTAMP:
      case Types.TIMESTAMP_WITH_TIMEZONE: {
        Timestamp date = rSet.getTimestamp(column);
        // The Timestamp becomes a plain java.util.Date holding the same milliseconds.
        return date != null ? new java.util.Date(date.getTime()) : null;
      }
      case Types.CLOB:
      case Types.NCLOB: {
        Clob clob = rSet.getClob(column);
        // LOB positions start at 1, so reading from 1 for length characters gives the whole CLOB
        // as one String.
        return clob != null ? clob.getSubString(1L, (int) clob.length()) : null;
      }
      case Types.BLOB: {
        Blob blob = rSet.getBlob(column);
        return blob != null ? blob.getBytes(1L, (int) blob.length()) : null;
      }
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return rSet.getBytes(column);
      default:
        return rSet.getObject(column);
    }
  }

  static int sqlType(Class javaClass) {
    if (javaClass == String.class) return Types.VARCHAR;
    if (javaClass == Timestamp.class) return Types.TIMESTAMP;
    if (javaClass == Long.class) return Types.BIGINT;
    if (javaClass == BigDecimal.class) return Types.DECIMAL;
    if (javaClass == Clob.class) return Types.CLOB;
    if (javaClass == Blob.class) return Types.BLOB;
    if (javaClass == byte[].class) return Types.VARBINARY;
    // Any class not listed above, such as Integer or java.util.Date, maps to Types.OTHER.
    return Types.OTHER;
  }

  static void validate(PooledConnection connection) throws SQLException {
    // isValid waits at most 10 seconds, and the cast requires the pooled connection to be an
    // SQLConnection.
    if (!((SQLConnection) connection).getConnection().isValid(10))
      throw new SQLException("Connection is not valid");
  }

  /**
   * Group 1 is the column, group 2 the table, and group 3 the optional where clause. Group 3
   * matches lazily, so an optional trailing "for update" falls into group 4 and is left out of the
   * update.
   */
  private static final Pattern LOB_SELECT = Pattern.compile(
      "\\s*select\\s+(\\S+)\\s+from\\s+(\\S+)(\\s+where\\s.*?)?(\\s+for\\s+update)?\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  /**
   * Writes a LOB given by its select ("select COLUMN from TABLE where ...") as an update
   * of that column, since these drivers give read-only LOBs in their result sets.
   */
  static void updateLob(SQLConnector connector, String selectLob, Object[] params, Object body)
      throws PalioException {
    Matcher m = LOB_SELECT.matcher(selectLob);
    // The body binds the update's set placeholder, so it comes first, followed by the select's own
    // parameters for the where clause. For example, "select DATA from FILES where ID=? for update"
    // with params {7} becomes "update FILES set DATA=? where ID=?" with values {body, 7}.
    Object[] values = new Object[params != null ? params.length + 1 : 1];
    values[0] = body;
    if (params != null) System.arraycopy(params, 0, values, 1, params.length);
    // A select that does not fit the pattern and an update that touches no row both end in the
    // same no-LOB-selected error. When the match fails, short-circuiting skips the write.
    if (!m.matches() || connector.write("update " + m.group(2) + " set " + m.group(1) + "=?"
        + (m.group(3) != null ? m.group(3) : ""), values).intValue() == 0)
      throw new PalioException(connector.nameForLog + ' ' + Messages.getLabel("Connector.NoLobSelected"));
  }

  /**
   * Creates the palio tables, sequences and rows from a schema resource
   * when the database has no P_CONFIG table yet.
   */
  static void createSchema(SQLConnector connector, String resource) throws PalioException {
    try {
      // A successful read of the VERSION row means the schema exists. Any PalioException, such as
      // one for a missing table, is taken as the sign to create it.
      connector.readLine("select VALUE from P_CONFIG where KEY = 'VERSION'");
      return;
    } catch (PalioException e) {
      connector.log("creating the palio schema from " + resource);
    }
    ArrayList statements = new ArrayList();
    try (InputStream in = HSQLDBConnector.class.getResourceAsStream(resource)) {
      // Whole-line "--" comments are stripped first so their text cannot end up inside a
      // statement. The script is then split wherever a semicolon ends a line, and blank pieces are
      // dropped.
      String script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
      for (String statement : script.split(";\\s*\\n"))
        if (statement.trim().length() > 0) statements.add(statement.trim());
    } catch (IOException e) {
      throw new PalioException(e);
    }
    // All statements of the script are handed to write together as one array.
    connector.write(statements.toArray());
  }
}

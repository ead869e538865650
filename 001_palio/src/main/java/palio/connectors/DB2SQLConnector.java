/*
 * Connects to IBM DB2 through a JDBC driver instantiated once in a static block. It reuses
 * HSQLDBConnector's static helpers to read column values, map Java classes to SQL type codes,
 * validate pooled connections and write LOBs. acceptsURL accepts jdbc:db2: URLs only when that
 * driver could be instantiated. LOB writes go through writeLob as an update statement, and
 * writeClob and writeBlob always throw.
 */
package palio.connectors;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Connector for IBM DB2 (jdbc:db2:...).
 */
public class DB2SQLConnector extends SQLPalioConnector {

  private static Driver DB2Driver;

  static {
    try {
      // If the class is absent or cannot be instantiated, the field stays null and the failure is
      // only logged.
      DB2Driver = (Driver) Class.forName("com.ibm.db2.jcc.DB2Driver").getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      Logger.info("No DB2 Driver.");
    }
  }

  public static boolean acceptsURL(String URL) {
    return DB2Driver != null && URL.startsWith("jdbc:db2:");
  }

  public DB2SQLConnector(String url, Properties properties) {
    super(url, properties);
    driver = DB2Driver;
  }

  public int getType() {
    return DB2;
  }

  public Long getSequence(String sequenceName) throws PalioException {
    // DB2 needs a FROM clause, so the one-row sysibm.sysdummy1 table carries the sequence
    // expression. The first column of the returned row is cast to Long.
    return (Long) readLine("select next value for " + sequenceName + " from sysibm.sysdummy1")[0];
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
    return HSQLDBConnector.value(rSet, column);
  }

  protected final int resolveJavaType(Class javaClass) {
    return HSQLDBConnector.sqlType(javaClass);
  }

  protected final void setNull(PreparedStatement pStat, int index) throws SQLException {
    // Unlike the HSQLDB and PostgreSQL connectors, this asks the statement's parameter metadata
    // for the null's SQL type instead of passing Types.NULL.
    pStat.setNull(index, pStat.getParameterMetaData().getParameterType(index));
  }

  protected final void refreshConnection(PooledConnection connection) throws SQLException {
    HSQLDBConnector.validate(connection);
  }

  protected void writeClob(Clob clob, String body) throws SQLException {
    throw new SQLException("Operation not supported, writeLob writes by update");
  }

  protected void writeBlob(Blob blob, byte[] body) throws SQLException {
    throw new SQLException("Operation not supported, writeLob writes by update");
  }

  public void writeLob(String selectLob, Object[] params, Object body) throws PalioException {
    HSQLDBConnector.updateLob(this, selectLob, params, body);
  }
}

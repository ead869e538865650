/*
 * Connects to PostgreSQL through org.postgresql.Driver, instantiated once in a static block. It
 * shares HSQLDBConnector's helpers for column values, type codes, connection validation, LOB
 * updates and creating the schema from schema-postgresql.sql. acceptsURL declines jdbc:postgresql:
 * URLs when the driver could not be instantiated.
 */
package palio.connectors;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * Connector for PostgreSQL (jdbc:postgresql:...); LOB columns are bytea and text.
 */
public class PostgreSQLConnector extends SQLPalioConnector {

  private static Driver PostgreSQLDriver;

  static {
    try {
      PostgreSQLDriver = (Driver) Class.forName("org.postgresql.Driver").getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      Logger.info("No PostgreSQL Driver.");
    }
  }

  public static boolean acceptsURL(String URL) {
    return PostgreSQLDriver != null && URL.startsWith("jdbc:postgresql:");
  }

  public PostgreSQLConnector(String url, Properties properties) {
    super(url, properties);
    driver = PostgreSQLDriver;
  }

  public int getType() {
    return POSTGRESQL;
  }

  public Long getSequence(String sequenceName) throws PalioException {
    // The sequence name goes inside quotes as nextval's text argument, and the single returned
    // value is cast to Long.
    return (Long) readLine("select nextval('" + sequenceName + "')")[0];
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
    return HSQLDBConnector.value(rSet, column);
  }

  protected final int resolveJavaType(Class javaClass) {
    return HSQLDBConnector.sqlType(javaClass);
  }

  protected final void setNull(PreparedStatement pStat, int index) throws SQLException {
    // SQL NULL is bound with Types.NULL rather than a type looked up for the parameter.
    pStat.setNull(index, Types.NULL);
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
    // The LOB select is rewritten as an update, because writeClob and writeBlob always throw in
    // this connector.
    HSQLDBConnector.updateLob(this, selectLob, params, body);
  }

  public void updateDatabase() throws PalioException {
    // The script runs only when the P_CONFIG VERSION read fails; otherwise the call returns
    // without writing.
    HSQLDBConnector.createSchema(this, "schema-postgresql.sql");
  }
}

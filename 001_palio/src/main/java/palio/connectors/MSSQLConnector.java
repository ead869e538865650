/*
 * SQL connector for Microsoft SQL Server. When the class loads, it tries to instantiate two JDBC
 * driver classes and leaves each field null if that fails. URL acceptance and driver choice try
 * the 2005 driver before the 2000 driver. Result-set columns are mapped to Java values, Java
 * classes to SQL type codes, and every null parameter is bound through setString. New IDs come
 * from max(ID)+1 on the table rather than from a sequence. Clob and Blob writes are rejected, and
 * media and object rows are inserted through write.
 */
package palio.connectors;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PObject;

public class MSSQLConnector extends SQLPalioConnector {

  /**
   * Stays null when the driver class cannot be loaded or instantiated. The acceptance checks then
   * return false for it.
   */
  private static Driver MSSQLDriver2k;
  private static Driver MSSQLDriver2k5;

  static {
    try {
      MSSQLDriver2k = (Driver) Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
    } catch (Exception e) {
      Logger.info("No MSSQL 2000 Driver.");
    }
    try {
      MSSQLDriver2k5 = (Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
    } catch (Exception e) {
      Logger.info("No MSSQL 2005 Driver.");
    }
  }

  
  /**
   * Returns false when neither driver is loaded, or when a driver throws SQLException while
   * checking the URL.
   */
  public static boolean acceptsURL(String URL) {
    if (accepts2k5URL(URL)) {
      return true;
      
    } else if (accepts2kURL(URL)) {
      return true;
    }
    return false;
  }

  private static boolean accepts2kURL(String url) {
    try {
      return MSSQLDriver2k != null && MSSQLDriver2k.acceptsURL(url);
    } catch (SQLException e) {
      return false;
    }
  }

  private static boolean accepts2k5URL(String url) {
    try {
      return MSSQLDriver2k5 != null && MSSQLDriver2k5.acceptsURL(url);
    } catch (SQLException e) {
      return false;
    }
  }

  /**
   * Picks the 2005 driver if it accepts the URL, otherwise the 2000 driver.
   */
  public MSSQLConnector(String url, Properties properties) {
    super(url, properties);

    // When both drivers accept the URL, the 2005 driver is chosen. When neither does, only a fatal
    // message is logged and driver keeps the value set by the superclass constructor.
    if (accepts2k5URL(url)) {
      driver = MSSQLDriver2k5;
      
    } else if (accepts2kURL(url)) {
      driver = MSSQLDriver2k;
      
    } else {
      Logger.fatal(instance, "Unable to set MSSQL driver for " + url);
    }
  }

  public int getType() {
    return MSSQL;
  }

  protected final Object resolveDataValue(ResultSet rSet, int column) throws SQLException {
    ResultSetMetaData metaData = rSet.getMetaData();
    int dataType = metaData.getColumnType(column);
    int scale = metaData.getScale(column);

    // Integral and decimal columns with a positive scale become a BigDecimal rounded half-even to
    // that scale, for example 12.50 for scale 2. With scale 0 they become a Long such as 12, and
    // wasNull separates SQL NULL from 0.
    switch (dataType) {
      case Types.TINYINT :
      case Types.NUMERIC :
      case Types.DECIMAL :
      case Types.INTEGER : 
      case Types.SMALLINT : {
          if (scale > 0) {
            BigDecimal val = rSet.getBigDecimal(column);
            return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN) : null; //rounds
          } else {
            long val = rSet.getLong(column);
            return rSet.wasNull() ? null : new Long(val);
          }
      }

      case Types.LONGVARCHAR : {
        try {
          return rSet.getString(column);
        } catch (SQLException e) {
          // A read failure on a LONGVARCHAR column yields a single space instead of an exception.
          return " ";
        }
      }

      case Types.TIMESTAMP : {
        Timestamp date = rSet.getTimestamp(column);
        // The Timestamp is turned into a plain java.util.Date built from its millisecond time.
        return date != null ? new Date(date.getTime()) : null;
      }

      // FLOAT, DOUBLE and every unlisted type fall through to getObject.
      case Types.FLOAT :
      case Types.DOUBLE :
      default: {
        return rSet.getObject(column);
      }
    }
  }

  protected final int resolveJavaType(Class javaClass) {
    // Classes not listed here map to Types.OTHER.
    if (javaClass == String.class) return Types.VARCHAR;

    if (javaClass == Timestamp.class) return Types.TIMESTAMP;

    if (javaClass == Long.class) return Types.BIGINT;
    if (javaClass == BigDecimal.class) return Types.DECIMAL;

    if (javaClass == byte[].class) return Types.VARBINARY;

    return Types.OTHER;
  }

  protected final void setNull(PreparedStatement pStat, int index) throws SQLException {
    // Every null parameter is bound as a null string, whatever the column's actual type.
    pStat.setString(index, null);
  }

  protected final void refreshConnection(PooledConnection connection) throws SQLException {
    ((SQLConnection) connection).getStatement().executeQuery("select getdate()");
  }

  public Long getFreeSessionID() throws PalioException {
    return getSequence("P_SESSIONS");
  }

  public Long getFreeRegionID() throws PalioException {
    return getSequence("P_REGIONS");
  }

  public Long getFreeUserID() throws PalioException {
    return getSequence("P_USERS");
  }

  public Long getFreeRoleID() throws PalioException {
    return getSequence("P_ROLES");
  }

  public Long getFreePrivID() throws PalioException {
    return getSequence("P_PRIVS");
  }

  /**
   * Clob and Blob writes always throw on this server. The content therefore has to travel as an
   * ordinary bound parameter, as putMedia does.
   */
  @Override
  protected void writeClob(Clob clob, String body) throws SQLException, IOException {
    throw new SQLException("Operation not supported on MSSQL Server");
  }
  
  @Override
  protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
    throw new SQLException("Operation not supported on MSSQL Server");
  }
  
  public Long getSequence(String sequenceName) throws PalioException {
    if (sequenceName == null) {
      return null;
    }
    // A trailing "_S" is stripped so a sequence name maps to its table; for example, "P_USERS_S"
    // becomes "P_USERS". On an empty table max(ID)+1 is NULL, and LONG_ONE is returned instead.
    if (sequenceName.endsWith("_S")) {
      sequenceName = sequenceName.substring(0, sequenceName.length() - 2);
    }
    Long id = (Long) readLine("select max(ID)+1 from " + sequenceName)[0];
    return id != null ? id : LONG_ONE;
  }
  
  public void putMedia(PMedia media) throws PalioException {
    // Nine columns are bound in the listed order, and the media size is boxed as a Long.
    write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) " +
        "values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
        new Object[] {media.getID(), media.getTypeID(), media.getMimeTypeID(),
            media.getLastUpdated(),
            new Long(media.getSize()), media.getName(), media.getFileName(),
            media.getContent(), media.getDescription()});
  }
  
  public void putObject(PObject object) throws PalioException {
    // Binds the six object columns in the order listed; the language type id fills TYPE_ID.
    write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID) " +
        "values (?, ?, ?, ?, ?, ?)",
        new Object[] {object.getID(), object.getTypeID(), object.getName(),
          object.getTag(), object.getDescription(), object.getLanguageTypeId()});
  }
  
}

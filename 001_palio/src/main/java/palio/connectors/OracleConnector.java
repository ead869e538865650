/*
 * Connects Palio to Oracle over JDBC and converts column values both ways between Oracle types and
 * Java objects. The Oracle driver is loaded once when the class loads; if that fails, the field
 * stays null and acceptsURL reports false. putMedia and putObject first insert a row with an empty
 * LOB, then stream the content into it through writeLob. writeClob and writeBlob wrap the Oracle
 * LOB stream in a counting stream. When that stream closes, it cuts the LOB down to the length
 * just written with dbms_lob.trim, so a shorter new body leaves no old bytes behind.
 */
package palio.connectors;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import palio.Logger;
import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PObject;

class OracleConnector extends SQLPalioConnector {

  private static Driver OracleDriver;

  static {
    try {
      // On any failure, such as the driver class being absent from the classpath, only an info
      // line is logged and OracleDriver stays null.
      OracleDriver = (Driver) Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
    } catch (Exception e) {
      Logger.info("No ORACLE Driver.");
    }
  }

  public final static boolean acceptsURL(String URL) throws PalioException {
    try {
      // The null check comes first, so with no driver this returns false instead of throwing.
      return ((OracleDriver != null) && OracleDriver.acceptsURL(URL));
    } catch (SQLException e) {
      throw new PalioException(e);
    }
  }

  public OracleConnector(String url, Properties properties) {
    super(url, properties);
    driver = OracleDriver;
  }

  public int getType() {
    return ORACLE;
  }

  @Override
  protected final Object resolveDataValue(ResultSet rSet, int column)
      throws SQLException {
    ResultSetMetaData rsmd = rSet.getMetaData();
    // The JDBC column type picks the branch, and the scale separates decimal NUMBER columns from
    // integer ones.
    int dataType = rsmd.getColumnType(column);
    int scale = rsmd.getScale(column);
    switch (dataType) {
      case Types.TIMESTAMP:
        Timestamp date = rSet.getTimestamp(column);
        // The SQL timestamp is turned into a plain java.util.Date with the same millisecond value.
        return date != null ? new java.util.Date(date.getTime()) : null;
      case Types.BLOB:
        Blob blob = rSet.getBlob(column);
        return blob != null ? blob.getBytes(1L, (int) blob.length()) : null;
      case Types.CLOB:
        Clob clob = rSet.getClob(column);
        return clob != null ? clob.getSubString(1L, (int) clob.length()) : null;
      case Types.NUMERIC:
        // With scale 2, a stored 1.5 comes back as BigDecimal 1.50; with scale 0, the value is
        // read as a Long instead.
        if (scale > 0) {
          final BigDecimal val = rSet.getBigDecimal(column);
          return val != null ? val.setScale(scale, BigDecimal.ROUND_HALF_EVEN)
              : null;
        } else {
          final long val = rSet.getLong(column);
          // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a real zero from a
          // null.
          if (rSet.wasNull()) return null;
          else return new Long(val);
        }
      default:
        return rSet.getObject(column);
    }
  }

  @Override
  protected final int resolveJavaType(Class javaClass) throws SQLException {
    // Classes are compared by identity, so subclasses fall through to OTHER; Long and BigDecimal
    // both map to NUMERIC.
    if (javaClass == String.class)
      return Types.CHAR;
    else if (javaClass == Timestamp.class)
      return Types.TIMESTAMP;
    else if (javaClass == Long.class)
      return Types.NUMERIC;
    else if (javaClass == BigDecimal.class)
      return Types.NUMERIC;
    else if (javaClass == Clob.class)
      return Types.CLOB;
    else if (javaClass == Blob.class)
      return Types.BLOB;
    else if (javaClass == byte[].class)
      return Types.VARBINARY;
    else return Types.OTHER;
  }

  @Override
  protected final void setNull(PreparedStatement pStat, int index)
      throws SQLException {
    // Every null parameter is bound as a null string, whatever the column type.
    pStat.setString(index, null);
  }

  /**
   * A one-row query against dual exercises the connection; its result set is never read.
   */
  @Override
  protected final void refreshConnection(PooledConnection connection)
      throws SQLException {
    ((SQLConnection) connection).getStatement()
        .executeQuery("select sysdate from dual");
  }

  @Override
  protected void writeClob(Clob clob, String body) throws SQLException, IOException {
    // Needs an oracle.sql.CLOB, because of the cast. Closing the BufferedWriter first flushes it
    // into the trimming writer, which then trims the CLOB to the number of characters written.
    Writer os = new BufferedWriter(
            trimmingWriter(clob, ((CLOB) clob).getCharacterOutputStream())
    );
    try {
      os.write(body);
      os.flush();
    } finally {
      // The close runs in finally, so the trim also happens after a failed write, at whatever
      // length was reached by then.
      os.close();
    }
  }

  @Override
  protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
    // Same pattern as writeClob, for bytes; the blob must be an oracle.sql.BLOB.
    OutputStream os = new BufferedOutputStream(
            trimmingOutputStream(blob, ((BLOB) blob).getBinaryOutputStream())
    );
    try {
      os.write(body);
      os.flush();
    } finally {
      os.close();
    }
  }

  public Long getSequence(String sequenceName) throws PalioException {
    // The sequence name is joined straight into the SQL text. The cast assumes the first column of
    // the returned row resolves to a Long.
    return (Long) readLine(
        "select " + sequenceName + ".nextval from dual")[0];
  }

  @Override
  public void putMedia(PMedia media) throws PalioException {
    // CONTENT is filled with EMPTY_BLOB() so that the row holds a LOB locator that can be written
    // afterwards.
    write(
        "insert into P_MEDIA "
            + "(ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) "
            + "values (?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?)",
        new Object[]{
            media.getID(), media.getTypeID(), media.getMimeTypeID(),
            media.getLastUpdated(), new Long(media.getSize()), media.getName(),
            media.getFileName(), media.getDescription()});
    // FOR UPDATE locks the newly inserted row while the content is streamed into its BLOB.
    writeLob("select content from p_media where id=? for update",
        new Object[]{media.getID()},
        media.getContent()
    );
  }

  @Override
  public void putObject(PObject object) throws PalioException {
    // TAG starts as EMPTY_CLOB() and then receives the object's tag text in the second step.
    write(
        "insert into P_OBJECTS "
            + "(ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID) "
            + "values (?, ?, ?, EMPTY_CLOB(), ?, ?)",
        new Object[]{
            object.getID(), object.getTypeID(), object.getName(),
            object.getDescription(), object.getLanguageTypeId()});
    writeLob("select tag from p_objects where id=? for update",
        new Object[]{object.getID()},
        object.getTag());
  }

  private static CallableStatement getTrimStatement(Connection connection) throws SQLException {
    // The named placeholders are bound by position: 1 is the LOB and 2 is the new length.
    return connection.prepareCall(
        "BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
  }

  // Cuts the LOB down to the given length so no stale data is left behind the written content
  private static void trim(Object lob, long totalLen) throws IOException {
    CallableStatement trimStatement = null;
    try {
      // The trim runs on the connection the LOB belongs to, taken from the Oracle LOB object
      // itself.
      Connection connection = (lob instanceof CLOB) ? ((CLOB) lob).getJavaSqlConnection() :
          ((BLOB) lob).getJavaSqlConnection();
      trimStatement = getTrimStatement(connection);
      trimStatement.setObject(1, lob);
      trimStatement.setLong(2, totalLen);
      trimStatement.executeUpdate();
    } catch (SQLException ex) {
      // SQLException is rethrown as IOException, because trim is called from the close methods of
      // a stream or writer.
      throw new IOException(ex.getMessage());
    } finally {
      if (trimStatement != null) {
        try {
          trimStatement.close();
        } catch (SQLException ignored) {
        }
      }
    }
  }

  static OutputStream trimmingOutputStream(final Object lob,
                                           final OutputStream out) {
    return new OutputStream() {
      // Counts the bytes that pass through. For example, writing 60 bytes over an old 100-byte
      // BLOB leaves totalLen at 60, and close trims the BLOB to 60.
      long totalLen = 0;

      @Override
      public void close() throws IOException {
        // The underlying stream is closed before the trim, so all data has reached the LOB before
        // its length is cut.
        out.close();
        trim(lob, totalLen);
      }

      @Override
      public void flush() throws IOException {
        out.flush();
      }

      @Override
      public void write(int b) throws IOException {
        out.write(b);
        totalLen++;
      }

      @Override
      public void write(byte[] buf, int off, int len) throws IOException {
        // BufferedOutputStream and OutputStream.write(byte[]) both end up here, so bulk writes are
        // counted.
        out.write(buf, off, len);
        totalLen += len;
      }
    };
  }

  static Writer trimmingWriter(final Object lob, final Writer out) {
    return new Writer() {
      // Counts characters, which is the unit dbms_lob.trim uses for a CLOB.
      long totalLen = 0;

      @Override
      public void close() throws IOException {
        out.close();
        trim(lob, totalLen);
      }

      @Override
      public void flush() throws IOException {
        out.flush();
      }

      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
        // Writer's String and single-char write methods delegate to this method, so every write is
        // counted.
        out.write(cbuf, off, len);
        totalLen += len;
      }
    };
  }

  @Override
  public void updateDatabase() throws PalioException {
    String dataTab = properties.getProperty("DataTablespace");
    String indexTab = properties.getProperty("indexTablespace");
    // A missing or empty property falls back to the built-in default tablespace name; the same
    // applies to the index tablespace below.
    if (dataTab == null || dataTab.equals("")) {
      dataTab = "USERS";
    }
    if (indexTab == null || indexTab.equals("")) {
      indexTab = "INDX";
    }
    Connector.class.getPackage().getSpecificationVersion();
  }


}

package palio.connectors;

import groovy.lang.Closure;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.Messages;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;

/**
 * Diese abstrakte Klasse stellt gemeinsamen Code für die Anbindung von relationalen
 * Datenbanken zur Verfügung.
 *
 * Die Variable <code>url</code> enthält die URL, über die die Verbindung über den Treiber hergestellt wird.
 */
public abstract class SQLConnector extends PooledConnector implements SQLConnectable{

  /**
   * These are the shared defaults for the overloads. start 1 is the first row, and a count of
   * Integer.MAX_VALUE means no limit.
   */
  private static final Long longOne = new Long(1);
  private static final Integer integerOne = new Integer(1);
  private static final Integer integerMax = new Integer(Integer.MAX_VALUE);

  /**
   * Der gesetze Treiber
   */
  protected java.sql.Driver driver;

  /**
   * This is read from the scrollable statement and serves as the upper bound for the fetch size.
   * JDBC reports 0 when no row limit is set.
   */
  private int statMaxRows;

  private final int SIMPLE_CONNECTOR_TYPE = 1;
  private final int EXTENDED_CONNECTOR_TYPE = 2;

  /**
   * This is shared by all connections of this connector and is overwritten by every newConnection.
   * It stays 0 until the first connection is made, and info() reports that state as unknown.
   */
  private int connectorType;

  /**
   * Konstruktor.
   * @param url String
   * @param properties Properties
   */
  public SQLConnector(String url, Properties properties){
    super(url, properties);
  }

  /**
   * Diese Funktion wandelt den Wert einer Zelle einer relationalen Datenbank
   * @param rSet ResultSet
   * @param column int Spalte
   * @throws SQLException
   * @return Object Wert der Zelle
   */
  protected abstract Object resolveDataValue(ResultSet rSet, int column)
    throws SQLException;

  /**
   * Diese Funktion wandelt den Java-Type in den database-spezifischen Datatypen
   * um.
   * @param clazz Class
   * @throws SQLException
   * @return int
   */
  protected abstract int resolveJavaType(Class clazz) throws SQLException;

  /**
   * Diese Funktion setzt den Wert einer Zelle einer relationalen Datenbank auf NULL
   * @param pstat PreparedStatement
   * @param column int Spalte
   * @throws SQLException
   */
  protected abstract void setNull(PreparedStatement pstat, int column)
    throws SQLException;

  /**
   * Diese Funktion wird Clobs schreiben.
   * @param clob Clob
   * @param value String
   * @throws Exception
   */
  protected abstract void writeClob(Clob clob, String value) throws Exception;

  /**
   * Diese Funktion wird Blobs schreiben.
   * @param blob Blob
   * @param value byte[]
   * @throws Exception
   */
  protected abstract void writeBlob(Blob blob, byte[] value) throws Exception;

  @Override
  protected PooledConnection newConnection(PooledConnection oldConn)
     throws SQLException{
    Connection conn =
       driver != null? driver.connect(url, properties)
       : DriverManager.getConnection(url, properties);
    // Every new or renewed connection starts in auto-commit mode.
    conn.setAutoCommit(true);
    Statement stat1 = conn.createStatement();
    Statement stat2;
    try{
      // Paging through absolute() and counting through last() need a scrollable result set. If the
      // driver refuses one, the connector falls back to the simple type and both statements are
      // the same object.
      stat2 = conn.createStatement(
         ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
      connectorType = EXTENDED_CONNECTOR_TYPE;
      statMaxRows = stat2.getMaxRows();
    }
    catch  (Throwable e){
      stat2 = stat1;
      connectorType = SIMPLE_CONNECTOR_TYPE;
    }

    // A renewed connection is put into the existing wrapper and the same object is returned, so
    // holders of that wrapper keep a valid reference.
    if (oldConn != null){
      ((SQLConnection)oldConn).init(conn, stat1, stat2);
      return oldConn;
    }

    return new SQLConnection(this, conn, stat1, stat2);
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * @param reader das HOF für abarbeiten des jeweils gelesenen Elem.
   * @param rSet ResultSet
   * @return int Zahl der gelesenen Reihen
   * @throws Throwable
   */
  private final int executeQuery(SQLConnectable.QueryReader reader, ResultSet rSet, Object[] outTypeParams) throws Throwable{
    try{
      int counter = 0;
      ResultSetMetaData metaData = rSet.getMetaData();
      int colCount = metaData.getColumnCount();
      while (rSet.next()){
        reader.read(getRowFromRSet(rSet, outTypeParams, colCount));
        counter++;
      }
      return counter;
    }catch (SQLException sql){
      // Only SQLException is wrapped. Exceptions from the reader pass through and reach the retry
      // in fastRead.
      throw new PalioException(nameForLog, sql);
    }finally{
      // The result set is always closed, and close errors are dropped so they cannot hide the real
      // outcome.
      try{rSet.close();} catch (Exception e){}
    }
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * Das Ergebnis wird für jede Zeile in dem Parameter <code>rowParamName</code>
   * abgelegt, danach wird <code>code</code> durchlaufen.
   * @param rSet ResultSet
   * @param outTypeParams Object[]
   * @param start long
   * @param count int
   * @param rowParamName String
   * @param code PalioCode
   * @throws PalioException
   * @return int Zahl der gelesenen Reihen
   */
  private final int executeQuery(ResultSet rSet, Object[] outTypeParams,
                                 long start, int count, String rowParamName,
                                 PalioCode code)
     throws PalioException{
    try{
      int counter = 0;
      int pos = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
        rSet.setFetchSize(count <= statMaxRows && count > 0? count: statMaxRows);
      ResultSetMetaData metaData = rSet.getMetaData();
      int colCount = metaData.getColumnCount();
      // start is 1-based. Simple connectors step forward with next(), while extended ones jump
      // with absolute() and handle that row here, because the loop below always begins with
      // next(). For example, start 3 on a simple connector calls next() twice, which leaves the
      // cursor on row 2, so the loop starts at row 3. A start of 0 or below skips nothing. The
      // absolute row counts toward count.
      if (start != 1)
        if (connectorType != EXTENDED_CONNECTOR_TYPE){
          // skip the rows before start
          do pos++; while (pos < start && rSet.next());
        }
        else if (rSet.absolute((int)start)){
          Instance.getCurrent().setParam(rowParamName
                                         , getRowFromRSet(rSet, outTypeParams, colCount));
          PalioCompiler.execute(code.code);
          counter++;
        }

      // next() runs before the limit test, so when count stops the loop the cursor has already
      // moved onto one more row, and counter ends at count + 1. For example, with count 2 and five
      // rows, two rows are processed and 3 is returned. The total-count code below relies on this
      // extra step.
      while (rSet.next() && counter++ < count){
        Instance.getCurrent().setParam(rowParamName
                                       , getRowFromRSet(rSet, outTypeParams, colCount));
        PalioCompiler.execute(code.code);
      }
      return counter;
    }catch (SQLException sql){
      throw new PalioException(nameForLog, sql);
    }finally{
      try{rSet.close();} catch (Exception e){}
    }
}

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * Für jede Zeile wird <code>code</code> mit dem Ergebnis aufgerufen.
   * @param rSet ResultSet
   * @param outTypeParams Object[]
   * @param start long
   * @param count int
   * @param code Closure
   * @throws PalioException
   * @return int Zahl der gelesenen Reihen
   */
  private final int executeQuery(ResultSet rSet, Object[] outTypeParams,
                                 long start, int count, Closure code)
     throws PalioException{
    try{
      int counter = 0;
      int pos = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
        rSet.setFetchSize(count <= statMaxRows && count > 0? count: statMaxRows);
      ResultSetMetaData metaData = rSet.getMetaData();
      int colCount = metaData.getColumnCount();
      // This uses the same skipping rule as the PalioCode variant. start 3 advances two rows on
      // simple connectors, or jumps straight to row 3 with absolute() on extended ones and passes
      // that row to the closure.
      if (start != 1)
        if (connectorType != EXTENDED_CONNECTOR_TYPE){
          do pos++; while (pos < start && rSet.next());
        }
        else if (rSet.absolute((int)start)){
          code.call(getRowFromRSet(rSet, outTypeParams, colCount));
          counter++;
        }

      while (rSet.next() && counter++ < count){
        code.call(getRowFromRSet(rSet, outTypeParams, colCount));
      }
      return counter;
    }catch (SQLException sql){
      throw new PalioException(nameForLog, sql);
    }finally{
      try{rSet.close();} catch (Exception e){}
    }
  }

  /**
   * Rows are stored as Object[] in column order. columnTypes holds the JDBC class names of the
   * columns, and allCount is the total size of the result regardless of paging.
   */
  public static class QueryResult  implements Serializable{
    static final long serialVersionUID = -3974043163948739326L;
    public String[] columnNames;
    public String[] columnTypes;
    public ArrayList<Object[]> data;
    public long allCount;
  }

  private QueryResult executeQuery(ResultSet rSet, long start, int count)
      throws PalioException {
    try{
      int counter = 0;
      int pos = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
        rSet.setFetchSize(count <= statMaxRows && count > 0? count: statMaxRows);
      QueryResult result = new QueryResult();
      result.data = new ArrayList<>();
      ResultSetMetaData metaData = rSet.getMetaData();
      int colCount = metaData.getColumnCount();
      result.columnNames = new String[colCount];
      for (int i = 0; i < colCount; i++)
        result.columnNames[i] = metaData.getColumnName(i+1);
      result.columnTypes = new String[colCount];
      for (int i = 0; i < colCount; i++)
        result.columnTypes[i] = metaData.getColumnClassName(i+1);
      // Only the first start - 1 rows are skipped, so pos ends equal to the number of skipped
      // rows, or to the row count if the result is shorter. The total below depends on that.
      if (start != 1)
        if (connectorType != EXTENDED_CONNECTOR_TYPE){
          while (pos < start - 1 && rSet.next()) pos++;
        }
        else if (rSet.absolute((int)start)){
          result.data.add(getRowFromRSet(rSet, null, colCount));
          counter++;
        }

      while (rSet.next() && counter++ < count){
        result.data.add(getRowFromRSet(rSet, null, colCount));
      }
      // allCount is the size of the whole result and does not depend on start or count. On
      // extended connectors an empty result gives 0 from getRow().
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
      {
        rSet.last();
        result.allCount = rSet.getRow();
      }
      else
      {
        // pos holds the skipped rows and counter includes the row that next() moved onto but did
        // not add, so counting the rest gives the full total. For example, with 10 rows, start 3
        // and count 4: pos 2, counter 5 (rows 3 to 6 added, row 7 passed), then rows 8 to 10 give
        // 2 + 5 + 3 = 10.
        pos += counter;
        while (rSet.next())
          pos++;
        result.allCount = pos;
      }
      return result;
    }catch (SQLException sql){
      throw new PalioException(nameForLog, sql);
    }finally{
      try{rSet.close();} catch (Exception e){}
    }
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * und gibt den Inhalt in einer LinkedList zurück
   * @param rSet ResultSet
   * @param outTypeParams Object[]
   * @param start long
   * @param count int
   * @param paramNameRowCount String
   * @throws PalioException
   * @return LinkedList
   */
  private final LinkedList executeQuery(ResultSet rSet, Object[] outTypeParams,
                                        long start, int count, String paramNameRowCount)
     throws PalioException{
    try{
      int counter = 0;
      int pos = 0;
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
        rSet.setFetchSize(count <= statMaxRows && count > 0? count: statMaxRows);
      LinkedList result = new LinkedList();
      ResultSetMetaData metaData = rSet.getMetaData();
      int colCount = metaData.getColumnCount();

      if (start != 1){
        if (connectorType != EXTENDED_CONNECTOR_TYPE){
          while (pos < start - 1 && rSet.next()) pos++;
        }
        else if (rSet.absolute((int)start)){
          result.add(getRowFromRSet(rSet, outTypeParams, colCount));
          counter++;
        }
      }
      while (rSet.next() && counter++ < count)
        result.add(getRowFromRSet(rSet, outTypeParams, colCount));

      // The total is stored as a one-element Object[] holding a Long and covers all rows,
      // including skipped ones.
      if (paramNameRowCount != null){
        if (connectorType == EXTENDED_CONNECTOR_TYPE){
          rSet.last();
          Instance.getCurrent().setParam(paramNameRowCount,
                                         new Object[] {new Long( rSet.getRow())});
        }
        else{
          pos += counter;
          while (rSet.next())
            pos++;
          Instance.getCurrent().setParam(paramNameRowCount, new Object[] {new Long( pos)});
        }
      }
      return result;
    }catch (SQLException sql){
      throw new PalioException(nameForLog, sql);
    }finally{
      try{rSet.close();} catch (Exception e){}
    }
  }

  /**
   * Mapping between template-outTypes and java.sql outTypes
   * @param clazz Class
   * @return String
   */
  public static final String getOutTypeParamForClass(Class clazz){
    // java.sql.Date and java.util.Date both map to "Date", which is read back as a Timestamp.
    // getOutTypeFromRSet has no case for "BigInteger", and callableStatement has none for
    // "Integer" or "BigInteger", so those names end in a SQLException there.
    if (clazz == String.class) return "String";
    if (clazz == java.sql.Timestamp.class) return "Timestamp";
    if (clazz == java.sql.Date.class) return "Date";
    if (clazz == java.util.Date.class) return "Date";
    if (clazz == java.lang.Long.class) return "Long";
    if (clazz == BigDecimal.class) return "BigDecimal";
    if (clazz == java.math.BigInteger.class) return "BigInteger";
    if (clazz == Integer.class) return "Integer";
    if (clazz == Clob.class) return "CLOB";
    if (clazz == Blob.class) return "BLOB";
    if (clazz == byte[].class) return "byte[]";
    throw new RuntimeException("Unknown class: " + clazz.getName());
  }

  /**
   * get one row from ResultSet
   * @param rSet ResultSet
   * @param outTypeParams Object[]
   * @param colCount int
   * @throws SQLException
   * @return Object[]
   */
  private final Object[] getRowFromRSet(ResultSet rSet, Object[] outTypeParams,
                                        int colCount) throws SQLException{
    Object[] row = new Object[colCount];
    int i = 0;
    // Java evaluates the array index before the arguments, so in both branches the value lands in
    // the 0-based slot i while the call receives the 1-based JDBC column i + 1. Reordering the
    // increments would shift every column by one. A non-null outTypeParams must have at least
    // colCount entries, and a null entry falls back to resolveDataValue.
    while (i < colCount)
      if (outTypeParams != null && outTypeParams[i] != null)
        row[i] = getOutTypeFromRSet(rSet, (String)outTypeParams[i], ++i);
      else
        row[i++] = resolveDataValue(rSet, i);
    return row;
  }

  /**
   * get one cell/col from ResultSet
   * @param rSet ResultSet
   * @param outTypeParam String
   * @param column int
   * @throws SQLException
   * @return Object
   */
  private final Object getOutTypeFromRSet(ResultSet rSet, String outTypeParam, int column)
     throws SQLException{
    // This name set must match the one produced by getOutTypeParamForClass. "Date" is read as a
    // Timestamp so the time of day survives.
    if (outTypeParam.equals("String")) return rSet.getString(column);
    if (outTypeParam.equals("Date")) return rSet.getTimestamp(column);
    if (outTypeParam.equals("Long")){
      long val = rSet.getLong(column);
      // getLong returns 0 for SQL NULL, so wasNull distinguishes NULL from a real 0.
      if (rSet.wasNull()) return null;
      return new Long(val);
    }
    if (outTypeParam.equals("Integer")){
      int val = rSet.getInt(column);
      return rSet.wasNull() ? null : new Integer(val);
    }
    if (outTypeParam.equals("Timestamp")) return rSet.getTimestamp(column);
    if (outTypeParam.equals("BigDecimal")) return rSet.getBigDecimal(column);
    if (outTypeParam.equals("CLOB")){
      Clob clob = rSet.getClob(column);
      // The whole CLOB is read into memory, starting at position 1, which is the first character
      // in JDBC.
      return clob != null ? clob.getSubString(1, (int)clob.length()) : null;
    }
    if (outTypeParam.equals("BLOB")){
      Blob blob = rSet.getBlob(column);
      return blob != null ? blob.getBytes(1, (int)blob.length()) : null;
    }
    if (outTypeParam.equals("byte[]")) return rSet.getBytes(column);
    throw new SQLException("Unsupported SQL type: "+outTypeParam);
  }

  /**
   * generates a preparedStatment
   * @param conn Connection
   * @param query String
   * @param params Object[]
   * @throws SQLException
   * @return PreparedStatement
   */
  private final PreparedStatement prepareStatement(Connection conn, String query,
                                                   Object[] params, boolean extendedQuery)
     throws SQLException{
    PreparedStatement pStat;
    // With a simple connector, an extended query still gets a forward-only statement and falls
    // back to skipping with next().
    if (extendedQuery)
      if (connectorType == EXTENDED_CONNECTOR_TYPE)
        pStat = conn.prepareStatement(query, ResultSet.TYPE_SCROLL_SENSITIVE , ResultSet.CONCUR_READ_ONLY);
      else
        pStat = conn.prepareStatement(query);
    else
      pStat = conn.prepareStatement(query);
    // params must not be null here. Callers pass an empty array at most.
    for (int i = 0; i < params.length; i++){
      // java.util.Date is bound as Timestamp so the time of day is kept.
      if (params[i] != null)
        if (params[i] instanceof java.util.Date)
          pStat.setObject(i + 1, new Timestamp(((java.util.Date)params[i]).getTime()));
        else
        // large byte arrays are bound as a stream for MSSQL
        if (getType() == MSSQL && params[i] instanceof byte[] && ((byte[])params[i]).length > 10485760){
          // Byte arrays above 10485760 bytes (10 × 1024 × 1024) are bound as a stream on MSSQL.
          // All other values go through setObject.
          pStat.setBinaryStream(i + 1, new java.io.ByteArrayInputStream(
             (byte[])params[i]), ((byte[])params[i]).length);
        } else
          pStat.setObject(i + 1, params[i]);
      else
        setNull(pStat, i + 1);
    }

    return pStat;
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * und gibt den Inhalt in einer LinkedList zurück
   * @param query String
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query) throws PalioException{
    return read(query, (Object[])null, null, longOne, integerMax, (String)null);
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * und gibt den Inhalt in einer LinkedList zurück
   * @param query String
   * @param params Object[]
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query, Object[] params) throws PalioException{
    return read(query, params, null, longOne, integerMax, (String)null);
  }

  /**
   * Diese Methode führt eine Query aus, in der Form SELECT ...
   * und gibt den Inhalt in einer LinkedList zurück
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query, Object params[],
                               Object[] outTypeParams) throws PalioException{
    return read(query, params, outTypeParams, longOne, integerMax, (String)null);
  }

  /**
   * read with preceding and following limit-statement in select
   * @param query String
   * @param start Long
   * @param count Integer
   * @param paramNameRowCount String
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query, Long start, Integer count, String paramNameRowCount)
     throws PalioException{
    return read(query, null, null, start, count, paramNameRowCount);
  }

  /**
   * read with preceding and following limit-statement in select
   * @param query String
   * @param params Object[]
   * @param start Long
   * @param count Integer
   * @param paramNameRowCount String
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount)
     throws PalioException{
    return read(query, params, null, start, count, paramNameRowCount);
  }

  /**
   * read with Palio-code callback
   * @param rowParamName String
   * @param query String
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, PalioCode code)
     throws PalioException{
    read(rowParamName, query, null, null, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback
   * @param rowParamName String
   * @param query String
   * @param params Object[]
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, Object[] params, PalioCode code)
     throws PalioException{
    read(rowParamName, query, params, null, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback
   * @param rowParamName String
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code)
     throws PalioException{
    read(rowParamName, query, params, outTypeParams, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback & preceding and following limit-statement in select
   * @param rowParamName String
   * @param query String
   * @param start Long
   * @param count Integer
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, Long start, Integer count, PalioCode code)
     throws PalioException{
      read(rowParamName, query, null, null, start, count, code);
  }

  /**
   * read with Palio-code callback & preceding and following limit-statement in select
   * @param rowParamName String
   * @param query String
   * @param params Object[]
   * @param start Long
   * @param count Integer
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code)
     throws PalioException{
      read(rowParamName, query, params, null, start, count, code);
  }

  /**
   * read with Palio-code callback
   * @param query String
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Closure code)
     throws PalioException{
    read(query, null, null, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback
   * @param query String
   * @param params Object[]
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Object[] params, Closure code)
     throws PalioException{
    read(query, params, null, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Object[] params, Object[] outTypeParams, Closure code)
      throws PalioException {
    read(query, params, outTypeParams, longOne, integerMax, code);
  }

  /**
   * read with Palio-code callback & preceding and following limit-statement in select
   * @param query String
   * @param start Long
   * @param count Integer
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Long start, Integer count, Closure code)
     throws PalioException{
    read(query, null, null, start, count, code);
  }

  /**
   * read with Palio-code callback & preceding and following limit-statement in select
   * @param query String
   * @param params Object[]
   * @param start Long
   * @param count Integer
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Object[] params, Long start, Integer count, Closure code)
     throws PalioException{
    read(query, params, null, start, count, code);
  }

  /**
   * reads a single line
   * @param query String
   * @throws PalioException
   * @return Object[]
   */
  public final Object[] readLine(String query) throws PalioException{
    LinkedList result =
       read(query, (Object[])null, null, longOne, integerOne, (String)null);
    // The read uses count 1, and the result is null when the query returns no rows.
    return result.size() > 0? (Object[])result.get(0): null;
  }

  /**
   * reads a single line
   * @param query String
   * @param params Object[]
   * @throws PalioException
   * @return Object[]
   */
  public final Object[] readLine(String query, Object[] params) throws PalioException{
    LinkedList result = read(query, params, null, longOne, integerOne, (String)null);
    return result.size() > 0? (Object[])result.get(0): null;
  }

  /**
   * reads a single line
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @throws PalioException
   * @return Object[]
   */
  public final Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException{
    LinkedList result = read(query, params, outTypeParams, longOne, integerOne, (String)null);
    return result.size() > 0? (Object[])result.get(0): null;
  }

  /**
   * read in on place with outputtypes
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @param _start Long
   * @param _count Integer
   * @param paramNameRowCount String
   * @throws PalioException
   * @return LinkedList
   */
  public final LinkedList read(String query, Object[] params,
                               Object[] outTypeParams, Long _start, Integer _count, String paramNameRowCount) throws PalioException{
    // _start and _count must be non-null because they are unboxed here.
    long start = _start.longValue();
    int count = _count.intValue();
    LinkedList result=null;
    long before =traceRead
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    // A scrollable statement is requested only when rows must be skipped or the total must be
    // counted, because both use absolute() or last().
    boolean extendedQuery = start != 1 || paramNameRowCount != null;
    if (params == null || params.length == 0){
      try{
        conn = (SQLConnection)getConnection();
        result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, paramNameRowCount);
      }catch (Throwable e){
        // Any failure in the first attempt triggers one reconnect and a full rerun of the query.
        // That includes a SQL error in the statement itself and an exception thrown while rows are
        // handled. If the second attempt also fails, the connection is closed before the exception
        // is rethrown.
        conn = (SQLConnection)reconnect(conn, e);
        try{
          result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, paramNameRowCount);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        // The connection is returned even after a failure. The trace logs -1 rows when no result
        // was produced.
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result!=null ? result.size() : -1,System.currentTimeMillis()-before,"READ");
      }
    } else{
      //there are parameter
      PreparedStatement pStat = null;
      try{
        conn = (SQLConnection)getConnection();
        pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
        result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, paramNameRowCount);
      }catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
          result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, paramNameRowCount);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        // Prepared statements are created per call and closed here. The plain statement from
        // getStatement is not closed.
        try{if (pStat != null) pStat.close();} catch (Throwable e){}
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result!=null ? result.size() : -1,System.currentTimeMillis()-before,"READ");
      }
    }
    return result;
  }

  public final QueryResult read(String query, long start, int count)
      throws PalioException
  {
    QueryResult result=null;
    long before =traceRead
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    // This is always scrollable, because allCount is read with last() and getRow() on extended
    // connectors.
    boolean extendedQuery = true;
    {
      try{
        conn = (SQLConnection)getConnection();
        result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), start, count);
      }catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), start, count);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        putConnection(conn);
        if (traceRead)
          log(query,null,start,count, result!=null ? result.data.size() : -1,System.currentTimeMillis()-before,"READ");
      }
    }
    return result;
  }

  /**
   * This is a forward-only read with no paging, no tracing and no output types. It returns the
   * number of rows passed to the reader.
   */
  public final int fastRead(QueryReader reader, String query)
      throws PalioException
  {
    SQLConnection conn = null;
    {
      try{
        conn = (SQLConnection)getConnection();
        return executeQuery(reader, conn.getStatement().executeQuery(query), null);
      }catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          return executeQuery(reader, conn.getStatement().executeQuery(query), null);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        putConnection(conn);
      }
    }
  }

  /**
   * bind read
   * @param rowParamName String
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @param _start Long
   * @param _count Integer
   * @param code PalioCode
   * @throws PalioException
   */
  public final void read(String rowParamName, String query, Object[] params,
                         Object[] outTypeParams, Long _start, Integer _count, PalioCode code) throws
     PalioException{
    long start = _start.longValue();
    int count = _count.intValue();
    int result = -1;
    long before =traceRead
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    // Unlike the LinkedList read, a count limit alone also selects the scrollable statement here.
    boolean extendedQuery = start != 1 || (count != Integer.MAX_VALUE);
    if (params == null || params.length == 0){
      try{
        conn = (SQLConnection)getConnection();
        result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, rowParamName, code);
      }catch (Throwable e){
        // The callback runs inside executeQuery, so if the PalioCode throws, the query is rerun
        // after reconnect and rows that were already handled are handled again.
        conn = (SQLConnection)reconnect(conn, e);
        try{
          result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, rowParamName, code);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result,System.currentTimeMillis()-before,"READ");
      }
    } else{
      //there are parameter
      PreparedStatement pStat = null;
      try{
        conn = (SQLConnection)getConnection();
        pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
        result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, rowParamName, code);
      }catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
          result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, rowParamName, code);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        try{if (pStat != null) pStat.close();} catch (Throwable e){}
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result,System.currentTimeMillis()-before,"READ");
      }
    }
  }

  /**
   * bind read
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @param _start Long
   * @param _count Integer
   * @param code Closure
   * @throws PalioException
   */
  public final void read(String query, Object[] params,
                         Object[] outTypeParams, Long _start, Integer _count, Closure code) throws
     PalioException{
    long start = _start.longValue();
    int count = _count.intValue();
    int result = -1;
    long before =traceRead
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    boolean extendedQuery = start != 1 || (count != Integer.MAX_VALUE);
    if (params == null || params.length == 0){
      try{
        conn = (SQLConnection)getConnection();
        result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, code);
      }catch (Throwable e){
        // An exception from the closure also leads to a reconnect and a rerun, so the closure can
        // see the same rows twice.
        conn = (SQLConnection)reconnect(conn, e);
        try{
          result = executeQuery(conn.getStatement(extendedQuery).executeQuery(query), outTypeParams, start, count, code);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result,System.currentTimeMillis()-before,"READ");
      }
    } else{
      //there are parameter
      PreparedStatement pStat = null;
      try{
        conn = (SQLConnection)getConnection();
        pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
        result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, code);
      }catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          pStat = prepareStatement(conn.getConnection(), query, params, extendedQuery);
          result = executeQuery(pStat.executeQuery(), outTypeParams, start, count, code);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      } finally{
        try{if (pStat != null) pStat.close();} catch (Throwable e){}
        putConnection(conn);
        if (traceRead)
          log(query,params,start,count, result,System.currentTimeMillis()-before,"READ");
      }
    }
  }


  public final Integer write(String query) throws PalioException{
    long before =traceWrite
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    try{
      conn = (SQLConnection)getConnection();
      return new Integer(conn.getStatement().executeUpdate(query));
    } catch (Throwable e){
      // The update is executed again after any failure, not only after a lost connection.
      conn = (SQLConnection)reconnect(conn, e);
      try{
        return new Integer(conn.getStatement().executeUpdate(query));
      }catch(Throwable e1){
        if (conn != null) conn.close();
        throw PalioException.putException(nameForLog, e1);
      }
    } finally{
      putConnection(conn);
      if (traceWrite){
        log(query,null,0,0, -1,System.currentTimeMillis()-before,"WRITE");
      }
    }
  }

  /**
   * executes an INSERT or UPDATE with parameters
   * @param query String
   * @param params Object[]
   * @throws PalioException
   * @return Integer
   */
  public final Integer write(String query, Object[] params) throws PalioException{
    PreparedStatement pStat = null;
    long before =traceWrite
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    try{
      conn = (SQLConnection)getConnection();
      pStat = prepareStatement(conn.getConnection(), query, params, false);
      return new Integer(pStat.executeUpdate());
    } catch (Throwable e){
      conn = (SQLConnection)reconnect(conn, e);
      try{
        pStat = prepareStatement(conn.getConnection(), query, params, false);
        return new Integer(pStat.executeUpdate());
      }catch(Throwable e1){
        if (conn != null) conn.close();
        throw PalioException.putException(nameForLog, e1);
      }
    } finally{
      try{if (pStat != null) pStat.close();} catch (Throwable e){}
      putConnection(conn);
      if (traceWrite){
        log(query,params,0,0, -1,System.currentTimeMillis()-before,"WRITE");
      }
    }
  }

  /**
   * executes INSERT's or UPDATE's in one place
   * @param queries Object[]
   * @throws PalioException
   * @return Integer[]
   */
  public final Integer[] write(Object[] queries) throws PalioException{
    Statement stat = null;
    long before =traceWrite
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    try{
      try{
          conn = (SQLConnection)getConnection();
          stat = conn.getStatement();
          for (int i = 0; i < queries.length; i++){
            stat.addBatch((String)queries[i]);
          }
          // All queries run as one batch. The returned counts follow the order of the queries.
          int retval[] = stat.executeBatch();
          Integer result[] = new Integer[retval.length];
          for (int i = result.length - 1; i >= 0; i--){
              result[i] = new Integer(retval[i]);
          }
          return result;
        } catch (Throwable e){
          // The whole batch is rebuilt on the renewed statement and run again, so statements that
          // already succeeded in the first attempt can run a second time.
          conn = (SQLConnection)reconnect(conn, e);
          stat = conn.getStatement();
          try{
            for (int i = 0; i < queries.length; i++){
              stat.addBatch((String)queries[i]);
            }
            int retval[] = stat.executeBatch();
            Integer result[] = new Integer[retval.length];
            for (int i = result.length - 1; i >= 0; i--){
                result[i] = new Integer(retval[i]);
            }
            return result;
          }catch(Throwable e1){
            if (conn != null) conn.close();
            throw PalioException.putException(nameForLog, e1);
          }
        }
    }
    finally{
      putConnection(conn);
      if (traceWrite){
        StringBuffer buf = new StringBuffer(1024);
        for (int i = 0; i < queries.length; i++)
          buf.append(queries[i]).append("; ");
        log(buf.toString(),null,0,0, -1,System.currentTimeMillis()-before,"WRITE");
      }
    }
  }

  /**
   * executes a pl/sql call
   * @param conn Connection
   * @param query String
   * @param params Object[]
   * @param outParamTypes Object[]
   * @throws SQLException
   * @return Object[]
   */
  private final Object[] callableStatement(Connection conn, String query,
                                           Object[] params,
                                           Object[] outParamTypes) throws
     SQLException{
    CallableStatement cStat = null;
    try{
      cStat = conn.prepareCall(query);
      Class[] outTypes = null;
      if (params != null){
        for (int i = 0; i < params.length; i++){
          // A null parameter that also has an out type is an out-only placeholder and stays
          // unbound. A null without an out type is bound as NULL, and a value with an out type
          // becomes IN OUT. Dates are bound as Timestamp to keep the time of day.
          if (params[i] != null)
            if (params[i] instanceof java.util.Date)
              cStat.setObject(i + 1, new Timestamp(((java.util.Date)params[i]).getTime()));
            else
              cStat.setObject(i + 1, params[i]);
          else if (outParamTypes == null || i >= outParamTypes.length || outParamTypes[i] == null) // not an out-only one
            setNull(cStat, i + 1);
        }
        // Out types are only registered when params is non-null. Positions match the placeholders,
        // so outParamTypes[i] describes placeholder i + 1. "Integer" is not accepted here.
        if (outParamTypes != null){
          outTypes = new Class[outParamTypes.length];
          for (int i = 0; i < outParamTypes.length; i++){
            String javaType = (String)outParamTypes[i];
            if (javaType == null) continue;
            if (javaType.equals("String"))
              outTypes[i] = String.class;
            else if (javaType.equals("Date"))
              outTypes[i] = java.sql.Timestamp.class;
            else if (javaType.equals("Long"))
              outTypes[i] = java.lang.Long.class;
            else if (javaType.equals("Timestamp"))
              outTypes[i] = java.sql.Timestamp.class;
            else if (javaType.equals("BigDecimal"))
              outTypes[i] = BigDecimal.class;
            else if (javaType.equals("CLOB"))
              outTypes[i] = Clob.class;
            else if (javaType.equals("BLOB"))
              outTypes[i] = Blob.class;
            else if (javaType.equals("byte[]"))
              outTypes[i] = byte[].class;
            else{
              throw new SQLException("Unsupported SQL type: "+javaType);
            }
            cStat.registerOutParameter(i + 1, resolveJavaType(outTypes[i]));
          }
        }
      }
      cStat.execute();
      // This is null when no out types were registered. Otherwise it has the length of
      // outParamTypes, and slots without a type stay null.
      if (outTypes != null){
        Object[] outValues = new Object[outTypes.length];
        for (int i = 0; i < outTypes.length; i++){
          Class type = outTypes[i];
          if (type == null) continue;
          if (type == String.class) outValues[i] = cStat.getString(i + 1);
          else if (type == java.sql.Timestamp.class) outValues[i] = cStat.getTimestamp(i + 1);
          else if (type == java.lang.Long.class){
            long result = cStat.getLong(i + 1);
            outValues[i] = (cStat.wasNull())
                ? null : new Long(result);
        }
        else if (type==BigDecimal.class) outValues[i]=cStat.getBigDecimal(i+1);
        else if (type==byte[].class) outValues[i]=cStat.getBytes(i+1);
        else if (type==java.sql.Clob.class){
          Clob clob=cStat.getClob(i+1);
          outValues[i]=clob!=null ? clob.getSubString(1,(int)clob.length()) : null;}
        else if (type==java.sql.Blob.class){
          Blob blob=cStat.getBlob(i+1);
          outValues[i]=blob!=null ? blob.getBytes(1,(int)blob.length()) : null;
        }
        }
        return outValues;
      } else
        return null;
    } finally{
      if (cStat != null)
        try{cStat.close();} catch (Throwable e){}
    }
  }

  /**
   * executes a pl/sql call
   * @param query String
   * @param params Object[]
   * @param outTypeParams Object[]
   * @throws PalioException
   * @return Object[]
   */
  public final Object[] executePL_SQL(String query, Object[] params,
                                      Object[] outTypeParams) throws PalioException{
    long before =traceWrite
        ? System.currentTimeMillis() : 0;
    SQLConnection conn = null;
    try{
      try{
        conn = (SQLConnection)getConnection();
        return callableStatement(conn.getConnection(), query, params, outTypeParams);
      } catch (Throwable e){
        conn = (SQLConnection)reconnect(conn, e);
        try{
          return callableStatement(conn.getConnection(), query, params, outTypeParams);
        }catch(Throwable e1){
          if (conn != null) conn.close();
          throw PalioException.putException(nameForLog, e1);
        }
      }
    } finally{
      putConnection(conn);
      if (traceExecute){
        log(query, params, 0, 0, -1, System.currentTimeMillis()-before, "EXECUTE");
      }
    }
  }

  public final Object executeFunction(String query, Object[] params,
                                      String outType) throws PalioException{
    Object newParams[], outTypes[];
    if (params != null){
      // Placeholder 1 is reserved for the return value, so the inputs move up by one. For example,
      // query "f(?, ?)" with [a, b] and "Long" runs "{? = call f(?, ?)}" with params [null, a, b]
      // and out types ["Long", null, null]. Slot 0 is returned.
      newParams = new Object[params.length + 1];
      outTypes = new Object[newParams.length];
      System.arraycopy(params, 0, newParams, 1, params.length);
    } else{
      newParams = new Object[1];
      outTypes = new Object[1];
    }
    outTypes[0] = outType;
    return
        executePL_SQL(
        new StringBuffer(query.length() + 12)
        .append("{? = call ").append(query).append('}').toString(), newParams,
        outTypes)[0];
  }

  /**
   * executes a stored procedure
   * @param query String
   * @param params Object[]
   * @param outTypesParams Object[]
   * @throws PalioException
   * @return Object[]
   */
  public final Object[] executeProcedure(String query, Object[] params,
                                         Object[] outTypesParams) throws
     PalioException{
    // The call is wrapped in an anonymous PL/SQL block. Out types are indexed by placeholder, like
    // the params.
    return executePL_SQL(
       new StringBuffer(query.length() + 13)
       .append("begin ").append(query).append(";\tend;").toString(), params,
       outTypesParams);
  }

  /**
   * starts a transaction
   * @throws PalioException
   */
  public final void transactionStart() throws PalioException{
    // Nested starts are tracked by the dedicated level, which commit and rollback check.
    setDedicated("Transaction START", "Nested Transaction START");
  }

  /**
   * stops a transaction
   */
  public final void transactionStop(){
    unsetDedicated("Transaction STOP", "Nested Transaction STOP");
  }

  public void commit() throws PalioException{
    // Only the outermost dedicated level commits. Nested transaction levels commit nothing.
    if (getDedicatedLevel() == 1){
      SQLConnection conn = (SQLConnection)getConnection();
      try{
        conn.getConnection().commit();
      }catch (Throwable th){
        throw PalioException.putException(nameForLog, th);
      } finally{
        putConnection(conn);
      }
      if (traceWrite) log("Transaction COMMIT");
    }
  }

  public void rollback(){
    // A failed rollback is logged and not thrown, so callers in cleanup paths do not get a second
    // exception.
    if (getDedicatedLevel() == 1){
      SQLConnection conn = null;
      try{
        conn = (SQLConnection)getConnection();
        conn.getConnection().rollback();
      }catch (Throwable e){
        log("Can't ROLLBACK", e);
      } finally{
        putConnection(conn);
      }
      if (traceWrite) log("Transaction ROLLBACK");
    }
  }

  public boolean isTransaction(){
    return
       getDedicatedLevel() > 0;
  }

  public boolean isNoTransaction(){
    return
       getDedicatedLevel() == 0;
  }

  private void writeLob(ResultSet result, Object body)
     throws PalioException, SQLException{
    // Only the first column of the first selected row is written. A null body writes nothing, but
    // a row must still exist or NoLobSelected is thrown.
    if (result != null && result.next()){
      try{
        if (body != null){
          Object lob = result.getObject(1);
          // A Clob column expects a String body and a Blob column a byte[]. A wrong body type
          // fails the cast and is wrapped in a PalioException.
          if (lob instanceof java.sql.Clob)
            writeClob((java.sql.Clob)lob, (String)body);
          else if (lob instanceof java.sql.Blob)
            writeBlob((java.sql.Blob)lob, (byte[])body);
          else if (lob instanceof byte[]){
            // A plain binary column is changed through the result set itself, so the select must
            // return an updatable row.
            result.updateBytes(1, (byte[])body);
            result.updateRow();
          } else
            throw new PalioException(nameForLog + ' ' +
                                     Messages.getLabel("Connector.NoLobTypeSelected"));
        }
      } catch (Throwable e){
        throw PalioException.putException(nameForLog, e);
      }
    } else
      throw new PalioException(nameForLog + ' ' +
                               Messages.getLabel("Connector.NoLobSelected"));
  }

  /**
   * writes a lob
   * @param selectLob String
   * @param params Object[]
   * @param body Object
   * @throws PalioException
   */
  public void writeLob(String selectLob, Object[] params, Object body)
     throws PalioException{
    long before =traceWrite
        ? System.currentTimeMillis() : 0;
    ResultSet result = null;
    Statement stat = null;
    PreparedStatement pstat = null;
    SQLConnection conn = null;
    // Unlike the other entry points, this has no reconnect and retry. Only SQLException is wrapped
    // here.
    try{
      conn = (SQLConnection)getConnection();
      if (params == null){
        stat = conn.getStatement();
        result = stat.executeQuery(selectLob);
      } else{
        pstat = conn.getConnection().
           prepareStatement(selectLob);
        for (int i = 0; i < params.length; i++){
          // Parameters are bound as given, without the Date-to-Timestamp or NULL handling of
          // prepareStatement.
          pstat.setObject(i + 1, params[i]);
        }
        result = pstat.executeQuery();
      }
      writeLob(result, body);
    } catch (java.sql.SQLException e){
      throw new PalioException(nameForLog, e);
    } finally{
      try{
        if (result != null) result.close();
        if (pstat != null) pstat.close();
      } catch (java.sql.SQLException e){}
      putConnection(conn);
      if (traceWrite){
        log(selectLob,null,0,0, -1,System.currentTimeMillis()-before,"WRITE Lob");
      }
    }
  }

  /**
   * write one lob
   * @param selectLob String
   * @param body Object
   * @throws PalioException
   */
  public void writeLob(String selectLob, Object body)
     throws PalioException{
     writeLob(selectLob, null, body);
  }

  @Override
  public String info() {
    // Before the first connection the type is neither extended nor simple, so "unknown" is shown.
    StringBuffer buf = new StringBuffer(256).append(super.info()).append(" | ").append(driver.getClass().getSimpleName())
        .append(' ').append(driver.getMajorVersion()).append('.').append(driver.getMinorVersion()).append(" (");
    if (connectorType==EXTENDED_CONNECTOR_TYPE) buf.append("extended)");
    else if (connectorType==SIMPLE_CONNECTOR_TYPE) buf.append("simple)");
    else buf.append("unknown)");
    return buf.toString();
  }
}

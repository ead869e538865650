/*
 * Declares the contract a connector offers for SQL databases: reading rows as a list, passing
 * results to compiled palio code, a Groovy closure or a QueryReader, reading one row, running
 * updates and batches, calling stored code, controlling transactions, writing LOBs and fetching
 * sequence values. Every method may throw PalioException, and the int constants share the int type
 * that getType returns.
 */
package palio.connectors;

import groovy.lang.Closure;

import java.util.LinkedList;

import palio.PalioException;
import palio.compiler.PalioCode;

/**
 * SQLConnectable - essential baseline methods to handle various SQL-based database systems
 */
public interface SQLConnectable{
    /**
     * These codes are not a contiguous range: PALIO is negative and DB2 takes 7, above HIBERNATE's
     * 6.
     */
    int PALIO = -1;
    int GENERIC = 0;
    int ORACLE = 1;     // to support Oracle type
    int DB2 = 7;
    int POSTGRESQL = 3;
    int MSSQL = 4;
    int HSQL = 5;
    // special type for Hibernate
    int HIBERNATE = 6;
    
    /**
     * Overloads add bind parameters, then their types, then paging by a Long start and an Integer
     * count, with a name string for a row count.
     */
    LinkedList read(String sql) throws PalioException;
    LinkedList read(String sql, Object[] params) throws PalioException;
    LinkedList read(String sql, Object[] params, Object[] types) throws PalioException;
    LinkedList read(String sql, Long start, Integer count, String paramNameRowCount) throws PalioException; // paging
    LinkedList read(String sql, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException; // paging
    LinkedList read(String sql, Object[] params, Object[] types, Long start, Integer count, String paramNameRowCount) throws PalioException; // paging

    /**
     * These overloads hand results to a PalioCode under rowParamName instead of returning them;
     * the paging forms here take no types array.
     */
    void read(String rowParamName, String sql, PalioCode pc) throws PalioException;
    void read(String rowParamName, String sql, Object[] params, PalioCode pc) throws PalioException;
    void read(String rowParamName, String sql, Object[] params, Object[] types, PalioCode pc) throws PalioException;
    void read(String rowParamName, String sql, Long start, Integer count, PalioCode pc) throws PalioException; // paging
    void read(String rowParamName, String sql, Object[] params, Long start, Integer count, PalioCode pc) throws PalioException; // paging

    /**
     * The closure overloads mirror the PalioCode set one for one.
     */
    void read(String sql, Closure cl) throws PalioException;
    void read(String sql, Object[] params, Closure cl) throws PalioException;
    void read(String sql, Object[] params, Object[] types, Closure cl) throws PalioException;
    void read(String sql, Long start, Integer count, Closure cl) throws PalioException; // paging
    void read(String sql, Object[] params, Long start, Integer count, Closure cl) throws PalioException; // paging

    /**
     * The QueryReader gets each row as Object[]; the int result's meaning is not fixed here.
     */
    int fastRead(QueryReader qr, String sql) throws PalioException;
    
    Object[] readLine(String sql) throws PalioException;
    Object[] readLine(String sql, Object[] params) throws PalioException;
    Object[] readLine(String sql, Object[] params, Object[] types) throws PalioException;

    /**
     * Batch form takes an Object[] and returns one Integer per entry as an array.
     */
    Integer write(String sql) throws PalioException;
    Integer write(String sql, Object[] params) throws PalioException;
    Integer[] write(Object[] batch) throws PalioException;

    Object[] executePL_SQL(String block, Object[] params, Object[] outTypes) throws PalioException;
    Object executeFunction(String query, Object[] params, String outType) throws PalioException;
    Object[] executeProcedure(String query, Object[] params, Object[] outTypes) throws PalioException;

    void transactionStart() throws PalioException;
    void transactionStop() throws PalioException;
    boolean isTransaction();
    boolean isNoTransaction();
    void commit() throws PalioException;
    void rollback() throws PalioException;

    void writeLob(String sql, Object p) throws PalioException;
    void writeLob(String sql, Object[] params, Object p) throws PalioException;

    Long getSequence(String sid) throws PalioException;
    
    int getType();
    
    /**
     * A class nested in an interface is implicitly public and static, so it can be subclassed
     * without an outer instance.
     */
    abstract class QueryReader{
        public abstract void read(Object[] data) throws PalioException;
    }    
}

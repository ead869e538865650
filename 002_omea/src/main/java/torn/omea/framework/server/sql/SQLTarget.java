package torn.omea.framework.server.sql;

/**
 * Receiver of the SQL statements that store objects: '?' parameters are given
 * before the statement that uses them, LOB contents are written after all statements.
 */
public interface SQLTarget {

    /**
     * Goes with the next addBatch statement; give the values in the order of its '?' marks.
     */
    void addQuestionValueToNextBatch(Object value);

    void addBatch(String sql);

    /** @param select selects the single BLOB column of the row to write. */
    void updateBlobAtEnd(String select, byte[] data);

    /** @param select selects the single CLOB column of the row to write. */
    void updateClobAtEnd(String select, String data);
}

package torn.omea.framework.server.sql;

/**
 * Converts values of one attribute type between omea and SQL.
 */
public interface SQLTypeHandler {

    /** @return the class of the attribute values in omea. */
    Class getOmeaClass();

    /** @return the class in which the column is read from SQL. */
    Class getSQLClass();

    /** Writes the value to the output as SQL text, parameter or LOB. */
    void formatValue(Object value, SQLOutput output);

    /** @return the omea value of a value read from SQL. */
    Object resolveSQL(Object sqlValue);
}

package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

/**
 * Mapping of one slot (or key) of a pool to its column(s) of a SQL table.
 */
public interface SQLSlot {

    /** Appends the columns, qualified by the current alias, to the select list. */
    void aliasColumns(SQLQueryBuilder query);

    /** @return the column names for an INSERT, or null if the slot adds none. */
    String columns();

    /** Reads the value from the row starting at position, advancing it. */
    Object readValue(Object[] row, Int position);

    /** @return "column=value" (for SET or WHERE), or null if nothing is to be set there. */
    String columnsValues(Object value, SQLTarget target, OmeaObjectId objectId);

    /** @return the values for an INSERT, matching {@link #columns()}, or null if none. */
    String values(Object value, SQLTarget target, OmeaObjectId objectId);
}

package torn.omea.framework.server.sql;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Mapping of the object id of a pool to the key column(s) of its table.
 */
public interface SQLPrimaryKey extends SQLSlot {

    /** Appends the condition "the row of alias has the given id". */
    void isEqual(SQLQueryBuilder builder, String alias, OmeaObjectId id);

    /** Appends the condition "the rows of both aliases have the same id". */
    void isEqual(SQLQueryBuilder builder, String alias1, String alias2);

    /** Appends the condition "the row of alias has one of the ids". */
    void isOneOf(SQLQueryBuilder builder, String alias, Collection ids);
}

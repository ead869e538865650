package torn.omea.framework.server.sql;

import torn.omea.framework.core.OmeaObjectId;
import torn.util.Int;

/**
 * The class maps attribute in the given pool's item to its representation in the SQL database. 
 */
class SQLAttribute implements SQLSlot {

    /* -------------------------------------------------------------------------------- */
    /* Members
     /* -------------------------------------------------------------------------------- */

    /** The name of column to which the attribute is mapped. */
    private final String columnName;

    /** The preservation handler for that attribute. */
    private final SQLTypeHandler handler;

    /** The table owning the attribute. */
    private final SQLTable table;

    /* -------------------------------------------------------------------------------- */
    /* Properties
     /* -------------------------------------------------------------------------------- */

    /** @return Name of column to which the attribute is mapped. */
    public String getColumnName() {
        return columnName;
    }

    /** @return The preservation handler for that attribute. */
    public SQLTypeHandler getHandler() {
        return handler;
    }

    /* -------------------------------------------------------------------------------- */
    /* Implementation
     /* -------------------------------------------------------------------------------- */

    /**
     * The constructor.
     * 
     * @param table The parent table.
     * @param columnName The name of column to which the attribute is mapped.
     * @param handler The preservation handler for that attribute.
     */
    public SQLAttribute(final SQLTable table, final String columnName, final SQLTypeHandler handler) {
        this.table = table;
        this.columnName = columnName;
        this.handler = handler;
    }

    public void aliasColumns(final SQLQueryBuilder query) {
        query.appendCommaIfNeeded().appendCurrentAlias().append('.').append(columnName);
        query.appendRequestedColumn(handler.getSQLClass());
    }

    /* (non-Javadoc)
     * @see torn.omea.framework.server.sql.SQLSlot#columns()
     */
    public String columns() {
        return columnName;
    }

    /* (non-Javadoc)
     * @see torn.omea.framework.server.sql.SQLSlot#readValue(java.lang.Object[], torn.util.Int)
     */
    public Object readValue(final Object[] row, final Int position) {
        return handler.resolveSQL(row[position.value++]);
    }

    /* (non-Javadoc)
     * @see torn.omea.framework.server.sql.SQLSlot#columnsValues(java.lang.Object, torn.omea.framework.server.sql.SQLTarget, torn.omea.framework.core.OmeaObjectId)
     */
    public String columnsValues(final Object value, final SQLTarget target, final OmeaObjectId objectId) {
        final String[] result = new String[] { null };
        handler.formatValue(value, new SQLOutput() {
            public void putText(final String text) {
                result[0] = columnName + '=' + text;
            }

            public void putParameter(final Object object) {
                target.addQuestionValueToNextBatch(object);
                result[0] = columnName + "= ?";
            }

            public void putClob(final String value) {
                target.updateClobAtEnd("select " + columnName + " from " + table.getTableName() +
                                       " where " + table.getKeyMapper().columnsValues(objectId, target, objectId), value);
            }

            public void putBlob(final byte[] value) {
                target.updateBlobAtEnd("select " + columnName + " from " + table.getTableName() +
                                       " where " + table.getKeyMapper().columnsValues(objectId, target, objectId), value);
            }
        });
        return result[0];
    }

    /* (non-Javadoc)
     * @see torn.omea.framework.server.sql.SQLSlot#values(java.lang.Object, torn.omea.framework.server.sql.SQLTarget, torn.omea.framework.core.OmeaObjectId)
     */
    public String values(final Object value, final SQLTarget target, final OmeaObjectId objectId) {
        final String[] result = new String[] { null };
        handler.formatValue(value, new SQLOutput() {

            public void putText(final String text) {
                result[0] = text;
            }

            public void putParameter(final Object object) {
                target.addQuestionValueToNextBatch(object);
                result[0] = "?";
            }

            public void putClob(final String value) {
                // not implemented
            }

            public void putBlob(final byte[] value) {
                // not implemented
            }
        });
        return result[0];
    }

}

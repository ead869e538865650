package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.StandardPool;
import torn.omea.framework.errors.OmeaException;
import torn.util.Int;

/**
 * Maps one pool to one SQL table: the key and the slot columns, the select of its rows
 * and the INSERT/UPDATE/DELETE statements of its objects. Slots without a mapping are
 * neither read nor stored.
 */
public class SQLTable {

    /** The pool mapped. */
    private final OmeaPool pool;

    /** The name of the table. */
    private final String tableName;

    /** The database owning this table. */
    private SQLDatabase owner;

    /** The mapper of the object id. */
    private SQLPrimaryKey keyMapper;

    /** Mapped slots (key parts excluded) in the order of their columns. */
    private final ArrayList slots = new ArrayList();

    /** Slot name to its SQLSlot (attributes, references and key parts). */
    private final HashMap mappers = new HashMap();

    /**
     * Constructs the mapping.
     * @param pool The pool mapped.
     * @param tableName The table the pool's objects are stored in.
     */
    public SQLTable(final OmeaPool pool, final String tableName) {
        this.pool = pool;
        this.tableName = tableName;
    }

    public OmeaPool getPool() {
        return pool;
    }

    public String getTableName() {
        return tableName;
    }

    public void setOwner(final SQLDatabase owner) {
        this.owner = owner;
    }

    public SQLDatabase getOwner() {
        return owner;
    }

    /** @return The condition restricting the table's rows to the pool, here null: all rows. */
    public String getFilter() {
        return null;
    }

    public SQLPrimaryKey getKeyMapper() {
        return keyMapper;
    }

    public SQLAttribute getAttributeMapper(final String slot) {
        return (SQLAttribute) mappers.get(slot);
    }

    public SQLReference getReferenceMapper(final String slot) {
        return (SQLReference) mappers.get(slot);
    }

    /* -------------------------------------------------------------------------------- */
    /* Mapping definition (the owner must be set: handlers come from it)
     /* -------------------------------------------------------------------------------- */

    private void addSlot(final String slot, final SQLSlot mapper) {
        slots.add(slot);
        mappers.put(slot, mapper);
    }

    private void addAttribute(final String slot, final String column, final SQLTypeHandler handler) {
        addSlot(slot, new SQLAttribute(this, column, handler));
    }

    /** Maps an attribute to the column of the same name. */
    public void generic(final String slot) {
        generic(slot, slot);
    }

    public void generic(final String slot, final String column) {
        addAttribute(slot, column, owner.handler_generic(pool.getAttributeClass(slot)));
    }

    public void date(final String slot, final String column) {
        addAttribute(slot, column, owner.handler_date());
    }

    public void timestamp(final String slot, final String column) {
        addAttribute(slot, column, owner.handler_timestamp());
    }

    public void largeText(final String slot, final String column) {
        addAttribute(slot, column, owner.handler_largeText());
    }

    public void largeBytes(final String slot, final String column) {
        addAttribute(slot, column, owner.handler_largeBytes());
    }

    /** Maps a reference to a column holding the key of the referenced simple pool. */
    public void mapReference(final String slot, final String column) {
        addSlot(slot, new ReferenceToSimpleTable(this, column, slot, false));
    }

    /** Maps a reference that is read from the column but never written. */
    public void mapPhantom(final String slot, final String column) {
        addSlot(slot, new PhantomReferenceToSimpleTable(this, column, slot, false));
    }

    public void mapSimpleIdentity(final String column, final SQLTypeHandler handler) {
        keyMapper = new SimpleIdentityMapper(this, column, handler);
    }

    /** Maps the id of a pair pool to the key columns of its two references. */
    public void mapPairIdentity(final String leftSlot, final String leftColumn, final String rightSlot, final String rightColumn) {
        final SQLReference left = new ReferenceToSimpleTable(this, leftColumn, leftSlot, true);
        final SQLReference right = new ReferenceToSimpleTable(this, rightColumn, rightSlot, true);
        mappers.put(leftSlot, left);
        mappers.put(rightSlot, right);
        keyMapper = new PairIdentityMapper(this, left, right);
    }

    /* -------------------------------------------------------------------------------- */
    /* Reading
     /* -------------------------------------------------------------------------------- */

    /** @return "select key, slots from table alias" (the columns in the order of readObjectFromRow). */
    public SQLQueryBuilder getSQLQueryBuilderForRead() {
        final SQLQueryBuilder builder = new SQLQueryBuilder(this);
        builder.append("select ");
        keyMapper.aliasColumns(builder);
        for (int i = 0; i < slots.size(); i++) {
            ((SQLSlot) mappers.get(slots.get(i))).aliasColumns(builder);
        }
        builder.append(" from ").append(tableName).append(' ').appendCurrentAlias();
        return builder;
    }

    /** @return "select count(*) from table alias". */
    public SQLQueryBuilder getSQLQueryBuilderForCount() {
        final SQLQueryBuilder builder = new SQLQueryBuilder(this);
        builder.append("select count(*) from ").append(tableName).append(' ').appendCurrentAlias();
        builder.appendRequestedColumn(Long.class);
        return builder;
    }

    /**
     * Build a (signed) object from a row of the read query.
     * @param row The column values.
     * @return The object.
     * @throws OmeaException Something fails.
     */
    public OmeaObject readObjectFromRow(final Object[] row) throws OmeaException {
        final Int position = new Int(0);
        final OmeaObjectFactory factory = ((StandardPool) pool).getFactory();
        final OmeaObject object = factory.createObject((OmeaObjectId) keyMapper.readValue(row, position), true);
        for (int i = 0; i < slots.size(); i++) {
            final String slot = (String) slots.get(i);
            final SQLSlot mapper = (SQLSlot) mappers.get(slot);
            final Object value = mapper.readValue(row, position);
            if (mapper instanceof SQLReference) {
                object.setReference(slot, (OmeaObjectId) value);
            } else {
                object.setAttribute(slot, value);
            }
        }
        factory.signObject(object);
        return object;
    }

    /* -------------------------------------------------------------------------------- */
    /* Writing
     /* -------------------------------------------------------------------------------- */

    private Object getValue(final OmeaObject object, final String slot, final SQLSlot mapper) {
        return mapper instanceof SQLReference ? object.getReference(slot) : object.getAttribute(slot);
    }

    /** Generates the INSERT of the object; LOBs are written after it into the column's default. */
    public void insertionOperation(final OmeaObject object, final SQLTarget target) {
        final OmeaObjectId id = object.getId();
        final StringBuffer columns = new StringBuffer(keyMapper.columns());
        final StringBuffer values = new StringBuffer(keyMapper.values(id, target, id));
        final ArrayList lobs = new ArrayList();

        for (int i = 0; i < slots.size(); i++) {
            final String slot = (String) slots.get(i);
            final SQLSlot mapper = (SQLSlot) mappers.get(slot);
            if (mapper.columns() == null) {
                continue;
            }
            final String value = mapper.values(getValue(object, slot, mapper), target, id);
            if (value == null) {
                lobs.add(slot);
            } else {
                columns.append(", ").append(mapper.columns());
                values.append(", ").append(value);
            }
        }
        target.addBatch("insert into " + tableName + " (" + columns + ") values (" + values + ')');

        for (int i = 0; i < lobs.size(); i++) {
            final String slot = (String) lobs.get(i);
            final SQLSlot mapper = (SQLSlot) mappers.get(slot);
            mapper.columnsValues(getValue(object, slot, mapper), target, id);
        }
    }

    /** Generates the UPDATE of the object's slots (none if only LOBs are mapped). */
    public void updateOperation(final OmeaObject object, final SQLTarget target) {
        final OmeaObjectId id = object.getId();
        final StringBuffer sets = new StringBuffer();

        for (int i = 0; i < slots.size(); i++) {
            final String slot = (String) slots.get(i);
            final SQLSlot mapper = (SQLSlot) mappers.get(slot);
            if (mapper.columns() == null) {
                continue;
            }
            final String set = mapper.columnsValues(getValue(object, slot, mapper), target, id);
            if (set != null) {
                sets.append(sets.length() == 0 ? "" : ", ").append(set);
            }
        }
        if (sets.length() > 0) {
            target.addBatch("update " + tableName + " set " + sets + " where " + keyMapper.columnsValues(id, target, id));
        }
    }

    /** Generates the DELETE of the object. */
    public void deleteOperation(final OmeaObject object, final SQLTarget target) {
        final OmeaObjectId id = object.getId();
        target.addBatch("delete from " + tableName + " where " + keyMapper.columnsValues(id, target, id));
    }
}

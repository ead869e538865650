package torn.omea.framework.server.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.FixedValue;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.AttributeCompare;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.omea.framework.utils.State;

/**
 * This class maps the whole database to SQL.
 * It is responsible for the table mappings and type handlers.
 */
public abstract class SQLDatabase {

    /** Maximum set size for which a in(...) clause is introduced. */
    public static final int IN_QUERY_MAX_SET_SIZE = 50;

    /** The map contains table mappings indexed by pools. */
    private HashMap pools = new HashMap();

    /**
     * Get the SQL table for given pool.
     * @param pool The pool we search the table for.
     * @return The SQL table specified mapping the pool or null.
     */
    public SQLTable getTable(final OmeaPool pool) {
        return (SQLTable) pools.get(pool);
    }

    /**
     * Get SQL referencing mapping for the given path.
     * @param path The referencing path.
     * @return The SQL reference mapper.
     */
    public SQLReference getSQLReference(final Reference path) {
        return getTable(path.getSource().getResultPool()).getReferenceMapper(path.getSlot());
    }

    /**
     * Add mapping for a pool.
     * @param table The SQL table to added.
     */
    public void addTable(final SQLTable table) {
        pools.put(table.getPool(), table);
        table.setOwner(this);
    }

    /**
     * Prepare query for SQL read according to the given query.
     *
     * @param query The query to be resolved.
     * @return The builder prepared for running.
     * @throws OmeaException Something fails.
     */
    public SQLQueryBuilder getSQLQueryBuilderForRead(final Query query) throws OmeaException {
        final SQLTable table = getTable(query.getPool());
        final SQLQueryBuilder result = table.getSQLQueryBuilderForRead();
        addWhereClause(result, table, query);
        return result;
    }

    /**
     * Prepare query for SQL count according to the given query.
     *
     * @param query The query to be resolved.
     * @return The builder prepared for running.
     * @throws OmeaException Something fails.
     */
    public SQLQueryBuilder getSQLQueryBuilderForCount(final Query query) throws OmeaException {
        final SQLTable table = getTable(query.getPool());
        final SQLQueryBuilder result = table.getSQLQueryBuilderForCount();
        addWhereClause(result, table, query);
        return result;
    }

    /**
     * Add a where clause to the given query builder.
     *
     * @param result The query builder to add the clause to.
     * @param table The table to query.
     * @param query The query to be resolved.
     *
     * @throws OmeaException Something failed.
     */
    private void addWhereClause(final SQLQueryBuilder result, final SQLTable table, final Query query) throws OmeaException {
        result.append(" where ");

        final String filter = table.getFilter();
        if (filter != null) {
            result.append('(').append(filter).append(") and (");
        }

        appendSQLCondition(result, query);

        if (filter != null) {
            result.append(')');
        }
    }

    /**
     * Form the SQL expression converting the given column to upper case.
     * This base implementation returns null.
     *
     * @param attribute The column name to convert.
     *
     * @return The SQL expression, or null here.
     */
    public String toUpper(final String attribute) {
        return null;
    }

    /**
     * The method that methodically resolves given query.
     * @param result The SQL query the condition is added to.
     * @param query The query that is resolved.
     * @throws OmeaException Something fails.
     */
    private void appendSQLCondition(final SQLQueryBuilder result, final Query query) throws OmeaException {
        // conjunction
        if (query instanceof Conjunction) {
            result.append('(');
            appendSQLCondition(result, ((Conjunction) query).getA());
            result.append(") and (");
            appendSQLCondition(result, ((Conjunction) query).getB());
            result.append(')');

        } else

            // alternative
            if (query instanceof Alternative) {
                result.append('(');
                appendSQLCondition(result, ((Alternative) query).getA());
                result.append(") or (");
                appendSQLCondition(result, ((Alternative) query).getB());
                result.append(')');

            } else

                if (query instanceof ObjectIdentity) {
                    // object identity
                    final SQLPrimaryKey slot = getTable(query.getPool()).getKeyMapper();
                    slot.isEqual(result, result.getCurrentAlias(), ((ObjectIdentity) query).getId());

                } else

                    if (query instanceof ObjectIdentities) {
                        final SQLPrimaryKey slot = getTable(query.getPool()).getKeyMapper();
                        slot.isOneOf(result, result.getCurrentAlias(), ((ObjectIdentities) query).getIds());

                    } else

                        // the boolean query
                        if (query instanceof FixedQuery) {
                            result.append(((FixedQuery) query).fits(null, null) ? "1=1" : "0=1");

                        } else

                            // negative
                            if (query instanceof Negative) {
                                result.append("not (");
                                appendSQLCondition(result, ((Negative) query).getA());
                                result.append(')');

                            } else

                                // attribute like
                                if (query instanceof IsLike) {
                                    final IsLike like = (IsLike) query;
                                    final Attribute attr = (Attribute) like.getExp();
                                    openAliasTree(result, attr.getSource(), false);

                                    final SQLAttribute attribute =
                                            getTable(attr.getSource().getResultPool()).getAttributeMapper(attr.getSlot());

                                    if (like.isCaseSensitive()) {
                                        result.append(attribute.getColumnName()).append(" like ").
                                                append(SQLTypeHandlers.formatString(like.getTemplate()));
                                    } else {
                                        result.append(toUpper(attribute.getColumnName())).append(" like ").
                                                append(SQLTypeHandlers.formatString(like.getTemplate().toUpperCase()));
                                    }

                                    closeAliasTree(result, attr.getSource(), false);

                                } else

                                    // testing of identity interconnection
                                    if (query instanceof IdentityBranching) {
                                        final IdentityBranching equality = (IdentityBranching) query;
                                        final Reference left = equality.getLeft();
                                        final Reference right = equality.getRight();

                                        String currentAlias = result.getCurrentAlias();
                                        openAliasTree(result, left, false);
                                        currentAlias = result.switchAliasManually(currentAlias);
                                        openAliasTree(result, right, false);

                                        getTable(left.getResultPool()).getKeyMapper().
                                                isEqual(result, currentAlias, result.getCurrentAlias());

                                        closeAliasTree(result, right, false);
                                        result.switchAliasManually(currentAlias);
                                        closeAliasTree(result, left, false);

                                    } else

                                        // comparison of attributes
                                        if (query instanceof AttributeCompare) {
                                            final AttributeCompare compare = (AttributeCompare) query;
                                            final Attribute left = compare.getLeft();
                                            final OmeaFunctionModel right = compare.getRight();

                                            String currentAlias = result.getCurrentAlias();
                                            openAliasTree(result, left.getSource(), false);
                                            currentAlias = result.switchAliasManually(currentAlias);

                                            if (right instanceof Attribute) {
                                                openAliasTree(result, ((Attribute) right).getSource(), false);
                                            }

                                            SQLAttribute attribute =
                                                    getTable(left.getSource().getResultPool()).getAttributeMapper(left.getSlot());

                                            result.append(attribute.columns());

                                            if (query instanceof IsEqual) {
                                                result.append('=');
                                            }

                                            if (query instanceof BeforeDate) {
                                                result.append(((BeforeDate) query).canBeEqual() ? "<=" : "<");
                                            }

                                            if (query instanceof AfterDate) {
                                                result.append(((AfterDate) query).canBeEqual() ? ">=" : ">");
                                            }

                                            if (right instanceof Attribute) {
                                                attribute = getTable(((Attribute) right).getSource().getResultPool()).getAttributeMapper(((Attribute) right).getSlot());
                                                result.append(attribute.columns());
                                            } else {
                                                attribute.getHandler().formatValue(((FixedValue) right).getValue(), result);
                                            }

                                            if (right instanceof Attribute) {
                                                closeAliasTree(result, ((Attribute) right).getSource(), false);
                                            }

                                            result.switchAliasManually(currentAlias);
                                            closeAliasTree(result, left.getSource(), false);

                                        } else

                                            // remote query alias allocations
                                            if (query instanceof RemoteQuery) {
                                                final RemoteQuery remote = (RemoteQuery) query;
                                                openAliasTree(result, remote.getPath(), false);
                                                appendSQLCondition(result, remote.getRemote());
                                                closeAliasTree(result, remote.getPath(), false);

                                            } else

                                                // exists query... be careful to alias mapping
                                                if (query instanceof ExistsQuery) {
                                                    final ExistsQuery exists = (ExistsQuery) query;
                                                    openAliasTree(result, exists.getPath(), true);
                                                    appendSQLCondition(result, exists.getExistsQuery());
                                                    closeAliasTree(result, exists.getPath(), true);

                                                } else {

                                                    if (query instanceof NullReference) {
                                                        final Reference ref = ((NullReference) query).getPath();
                                                        getTable(ref.getPool()).getReferenceMapper(ref.getSlot()).isNull(result);

                                                    } else {
                                                        throw new OmeaException("Unsupported query: " + query.getClass().getName());
                                                    }
                                                }
    }

    /**
     * Allocate alias path needed for evaluation of that function.
     *
     * @param result The SQL query these aliases are added to.
     * @param function The function the alias path is needed for.
     * @param reverse Boolean that states whether to form the aliases
     * in the opposite order.
     */
    private void openAliasTree(final SQLQueryBuilder result, final OmeaIdFunction function, final boolean reverse) {
        if (function instanceof Reference) {
            // get the path for a reference first
            final Reference ref = (Reference) function;
            if (reverse) {
                getSQLReference(ref).openReversedReference(result);
                openAliasTree(result, ref.getSource(), reverse);
            } else {
                openAliasTree(result, ref.getSource(), reverse);
                getSQLReference(ref).openReference(result);
            }
        }
    }

    /**
     * Generate deallocation of aliases that has been allocated before for that
     * referencing.
     *
     * @param result The query the deallocation is added to.
     * @param function The function the evaluation path is to be deallocated.
     * @param reverse Whether to construct path in reverse order.
     */
    private void closeAliasTree(final SQLQueryBuilder result, final OmeaIdFunction function, final boolean reverse) {
        if (function instanceof Reference) {
            // get the path for a reference first
            final Reference ref = (Reference) function;
            if (reverse) {
                closeAliasTree(result, ref.getSource(), reverse);
                getSQLReference(ref).closeReversedReference(result);
            } else {
                getSQLReference(ref).closeReference(result);
                closeAliasTree(result, ref.getSource(), reverse);
            }
        }
    }

    /**
     * Read an object from a row of column values.
     * @param pool The pool of the result objects.
     * @param row The column values.
     * @return The objects specified.
     * @throws OmeaException Something fails.
     */
    public OmeaObject readObjectFromRow(final OmeaPool pool, final Object[] row) throws OmeaException {
        return getTable(pool).readObjectFromRow(row);
    }

    /**
     * Generate SQL operations need to store the objects in database.
     *
     * @param object The object to be stored.
     * @param target The target to put the operations
     * (DELETES, INSERTS and UPDATES) to.
     */
    public void sqlOperation(final OmeaObject object, final SQLTarget target) {
        assert object.isPermanent() || object.wasPermanent();

        if (!object.isPermanent()) {
            getTable(object.getPool()).deleteOperation(object, target);

        } else if (object.wasPermanent()) {
            getTable(object.getPool()).updateOperation(object, target);

        } else {
            getTable(object.getPool()).insertionOperation(object, target);
        }
    }

    /**
     * Translate pool to the according table name.
     * @param pool The pool of the table name requested.
     * @return The table name corresponding to the given pool.
     */
    public String getTableName(final OmeaPool pool) {
        return getTable(pool).getTableName();
    }


    /* -------------------------------------------------------------------------------- */
    /* Handlers of SQL types.
     /* -------------------------------------------------------------------------------- */

    /**
     * A generic handler for SQL types.
     * @param clazz The columns class.
     * @return The handler needed.
     */
    protected SQLTypeHandler handler_generic(final Class clazz) {
        // standard type handlers
        if (clazz == String.class) {
            return SQLTypeHandlers.stringHandler;
        } else if (clazz == BigDecimal.class) {
            return SQLTypeHandlers.bigDecimalHandler;
        } else if (clazz == BigInteger.class) {
            return SQLTypeHandlers.bigIntegerHandler;
        } else if (clazz == Integer.class) {
            return SQLTypeHandlers.integerHandler;
        } else if (clazz == java.lang.Long.class) {
            return SQLTypeHandlers.longHandler;
        } else if (clazz == Double.class) {
            return SQLTypeHandlers.doubleHandler;
        } else if (clazz == Boolean.class) {
            return SQLTypeHandlers.booleanHandler;
        } else if (State.class.isAssignableFrom(clazz)) {
            return SQLTypeHandlers.createStateHandler(clazz);
        }

        throw new RuntimeException("Cannot get generic handler for class " + clazz);
    }

    /* database-specific type handlers *********************************************** */

    /** @return the handler for operations with timestamps. */
    protected abstract SQLTypeHandler handler_timestamp();

    /** @return the handler for operations with dates.*/
    protected abstract SQLTypeHandler handler_date();

    /** @return the handler for storing large texts like Clobs, text fields etc. */
    protected abstract SQLTypeHandler handler_largeText();

    /** @return the handler for storing large binary objects like Blobs, large byte fields etc. */
    protected abstract SQLTypeHandler handler_largeBytes();
}

/*
 * Gives script code SQL access through connectors looked up on the owning Instance, and adds
 * static helpers that merge, sort and index query results held as collections of Object[] rows.
 * Each instance method resolves a connector, either the default data connector or one named by a
 * string and cast to SQLConnectable, and passes its arguments straight through, filling in
 * defaults only for paging. The transaction methods run a PalioCode block between transactionStart
 * and commit or rollback, retrying once for an exception with code 1. A ReturnException raised by
 * the block is held until after the commit and then rethrown. The static helpers touch no instance
 * state and work only on the collections and maps they are given.
 */
package palio.modules;

import groovy.lang.Closure;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import palio.Constants;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;

public final class Sql extends Module implements Constants {
    private static final String VERSION = "1.1.2";

    static {
        // Runs once when the class is initialized, so the module is registered under the name
        // "sql" only after this class has been loaded.
        ModuleManager.registerModule("sql", Sql.class, 2);
    }

	public final String getVersion() {
		return VERSION;
	}

    /**
     * The Instance passed here is kept by Module as the inherited instance field, which every
     * non-static method below uses to look up connectors.
     */
    public Sql(Instance instance) {
        super(instance);
    }


    /**
     * Builds a parenthesised, comma-separated list for an SQL IN clause, or returns null for a
     * null or empty array. For example, {"a", "b'c"} gives ('a','b''c') and {1L, 2L} gives (1,2).
     */
    public static String toInQuery(Object[] elements) {
        if (elements == null || elements.length == 0) return null;

        StringBuffer buf = new StringBuffer(512);
        buf.append('(');

        int last = elements.length - 1;

        // Only the first element's type is checked, so either every element is quoted or none is,
        // whatever the types of the later elements.
        if (elements[0] instanceof String) {
            // The loop stops before the last element so that no comma follows it, and the last
            // element is appended on its own afterwards.
            for (int i = 0; i < last; i++) {
                appendQuoted(buf, elements[i]);
                buf.append(',');
            }
            appendQuoted(buf, elements[last]);
        }
        else {

            for (int i = 0; i < last; i++) {
                buf.append(elements[i]);
                buf.append(',');
            }

            buf.append(elements[last]);
        }

        return buf.append(')').toString();
    }

    /**
     * Wraps the value's String.valueOf text in single quotes and doubles each single quote inside
     * it. For example, O'Neil becomes 'O''Neil', and a null value becomes 'null'.
     */
    private static void appendQuoted(StringBuffer buf, Object value) {
        String text = String.valueOf(value);
        buf.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') buf.append('\'');
            buf.append(c);
        }
        buf.append('\'');
    }

    // Moves every row of result2 into result1 unless result1 already holds a row
    // equal on the given columns; result2 is emptied either way.
    public static void distinctLink(Collection result1, Collection result2, Object[] distinctColunms) {
        // Nothing changes if either collection is null. distinctColunms must hold Long column
        // indexes, because each entry is cast to Long below.
        if (result1 == null || result2 == null) return;

        // stat is declared outside the loops, so when result1 is empty the inner loop sets nothing
        // and the previous value is used. It starts false, so the first row is added to an empty
        // result1. From then on result1 is never empty.
        boolean stat = false;
        int[] cols = new int[distinctColunms.length];
        for (int i = 0; i < distinctColunms.length; i++) {
            cols[i] = ((Long) distinctColunms[i]).intValue();
        }


        Iterator iter2 = result2.iterator();
        while (iter2.hasNext()) {
            Object[] row2 = (Object[]) iter2.next();

            // Each row of result2 is checked against every row now in result1, including rows
            // moved in earlier passes of this call. Duplicates within result2 are therefore
            // dropped as well: with key column 0 and rows A1, A2 in result2, A1 is moved and A2 is
            // discarded.
            Iterator iter1 = result1.iterator();

            do {
                if (!iter1.hasNext()) break;
                Object[] row1 = (Object[]) iter1.next();
                stat = true;
                for (int i = 0; i < cols.length; i++) {
                    Object obj1 = row2[cols[i]];
                    Object obj2 = row1[cols[i]];

                    // Two nulls count as equal, a null and a non-null value never do, and other
                    // values are compared with equals.
                    if (obj1 == null) {
                        if (obj2 != null) {
                            stat = false;
                            break;
                        }
                    } else if (obj2 == null || !obj1.equals(obj2)) {
                        stat = false;
                        break;
                    }
                }

                if (stat) {
                    // A matching row is only removed from result2. Breaking here skips the
                    // remaining rows of result1.
                    iter2.remove();
                    break;
                }
            } while (true);

            if (!stat) {
                // A row with no match is removed through the iterator before it is added to
                // result1, which keeps the iteration over result2 valid.
                iter2.remove();
                result1.add(row2);
            }
        }
    }

    /**
     * Works like the column-list version but compares every column. The width comes from row1, so
     * each row2 must have at least as many entries as the result1 rows.
     */
    public static void distinctLink(Collection result1, Collection result2) {
        if (result1 == null || result2 == null) return;

        boolean stat = false;
        Iterator iter2 = result2.iterator();
        while (iter2.hasNext()) {
            Object[] row2 = (Object[]) iter2.next();

            Iterator iter1 = result1.iterator();
            do {
                if (!iter1.hasNext()) break;
                Object[] row1 = (Object[]) iter1.next();
                stat = true;
                for (int i = 0; i < row1.length; i++) {
                    Object obj1 = row2[i];
                    Object obj2 = row1[i];

                    if (obj1 == null) {
                        if (obj2 != null) {
                            stat = false;
                            break;
                        }
                    } else if (obj2 == null || !obj1.equals(obj2)) {
                        stat = false;
                        break;
                    }
                }

                if (stat) {
                    iter2.remove();
                    break;
                }
            } while (true);

            if (!stat) {
                iter2.remove();
                result1.add(row2);
            }
        }
    }

    /**
     * Orders rows by the one column index fixed at construction. That column's non-null values
     * must be mutually Comparable, otherwise compare throws ClassCastException.
     */
    private static final class SimpleRowComparator implements Comparator {
        private final int col;

        SimpleRowComparator(Long columnSort) {
            this.col = columnSort.intValue();
        }

        public int compare(Object o1, Object o2) {
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;

            // Nulls sort before all non-null values, and two nulls are equal.
            if (row1[col] == null) {
                if (row2[col] == null) return 0;
                else return -1;
            } else if (row2[col] == null) {
                return 1;
            } else {
                return ((Comparable) row1[col]).compareTo(row2[col]);
            }
        }
    }


    /**
     * Sorts the list in place. Collections.sort is stable, so rows with equal values in the column
     * keep their relative order.
     */
    public static void sort(List result, Long columnSort) {
        SimpleRowComparator comparator = new SimpleRowComparator(
                columnSort);
        Collections.sort(result, comparator);
    }

    /**
     * Orders rows by several columns in priority order, using the same null-first rule as
     * SimpleRowComparator for each column.
     */
    private static final class AdvancedRowComparator implements Comparator {
        private final int[] cols;

        AdvancedRowComparator(Object[] columnsSort) {
            this.cols = new int[columnsSort.length];
            for (int i = 0; i < cols.length; i++)
                cols[i] = ((Long) columnsSort[i]).intValue();
        }

        /**
         * Compares the column at position column in cols and moves on to the next position only on
         * a tie. For example, with cols {2, 0}, rows (x,_,5) and (y,_,5) tie on column 2 and are
         * then ordered by x and y. When every listed column ties, the result is 0.
         */
        private int compare(Object[] row1, Object[] row2, int column) {
            int col = cols[column];

            if (row1[col] == null) {
                if (row2[col] == null) {
                    if (++column < cols.length) return compare(row1, row2, column);
                    else return 0;
                } else return -1;
            } else if (row2[col] == null) {
                return 1;
            } else {
                int result = ((Comparable) row1[col]).compareTo(row2[col]);
                if (result == 0) {
                    if (++column < cols.length) return compare(row1, row2, column);
                    else return 0;
                } else return result;
            }
        }

        public int compare(Object o1, Object o2) {
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;

            return compare(row1, row2, 0);
        }
    }

    /**
     * Sorts in place, and the sort is stable, so rows that tie on all listed columns keep their
     * input order.
     */
    public static void sort(List result, Object[] columnsSort) {
        AdvancedRowComparator comparator = new AdvancedRowComparator(
                columnsSort);
        Collections.sort(result, comparator);
    }

    /**
     * Indexes rows by one column's value. When several rows share a key, the later row in
     * iteration order replaces the earlier one in the map.
     */
    public static void toMap(Map map, Collection result, Long columnID) {
        Iterator iter = result.iterator();

        int rowID = columnID.intValue();

        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            // A null key value is replaced by a single space, so all rows with null in this column
            // share that one key and only the last of them is kept.
            map.put(row[rowID] == null ? " " : row[rowID], row);
        }

    }


    /**
     * Indexes rows by a String key built from several columns, so lookups must use that same
     * joined form.
     */
    public static void toMap(Map map, Collection result, Object[] columnsID) {
        Iterator iter = result.iterator();

        int[] rowsID = new int[columnsID.length];

        // One buffer is reused for every row, and it is cleared after each put so that keys do not
        // run into one another.
        StringBuffer key = new StringBuffer(2048);

        for (int i = 0; i < rowsID.length; i++)
            rowsID[i] = ((Long)columnsID[i]).intValue();

        // The key is the concatenation of the chosen column values
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            // Values are joined with no separator, and a null appends "null". ("1","23") and
            // ("12","3") both give the key "123", and the later row replaces the earlier one. Date
            // values are formatted with the pattern shown before they are appended.
            for (int i = 0; i < rowsID.length; i++)
                key.append(row[rowsID[i]] instanceof Date ? Palio.toString((Date) row[rowsID[i]], "yyyyMMddHmmss") : row[rowsID[i]]);

            map.put(key.toString(), row);
            key.setLength(0);
        }


    }


    /**
     * Same as the two-argument toMap, but into a new HashMap, so iteration order over the result
     * is not defined.
     */
    public static HashMap toMap(Collection result, Long columnID) {
        HashMap map = new HashMap();
        toMap(map, result, columnID);
        return map;
    }

    public static HashMap toMap(Collection result, Object[] colunmID) {
        HashMap map = new HashMap();
        toMap(map, result, colunmID);
        return map;
    }

    /**
     * Like toMap, but into a TreeMap ordered by the raw column values, which the TreeMap must be
     * able to compare with one another.
     */
    public static TreeMap toSortedMap(Collection result, Long columnsID) {
        TreeMap map = new TreeMap();
        toMap(map, result, columnsID);
        return map;
    }

    /**
     * The keys are the joined Strings, so order is character-wise. For example, "10" sorts before
     * "9".
     */
    public static TreeMap toSortedMap(Collection result, Object[] colunmsID) {
        TreeMap map = new TreeMap();
        toMap(map, result, colunmsID);
        return map;
    }

    /**
     * Public entry point for several connectors, given by name. It allows the single retry that
     * the private overload performs for exception code 1.
     */
    public final void transaction(Object[] connectors, PalioCode transactionCode) throws PalioException {
        transaction(connectors, transactionCode, true);
    }

    /**
     * Starts a transaction on each named connector in array order, runs the block, then commits
     * and stops each connector in the same order. Any failure rolls back every connector that was
     * obtained.
     */
    private final void transaction(Object[] connectors, PalioCode transactionCode,
                           boolean refresh) throws PalioException {
        SQLConnectable[] synchronizedConnectors = new SQLConnectable[connectors.length];
        ReturnException returnCase = null;

        try {
            for (int i = 0; i < connectors.length; i++) {
                // A connector is stored before its transactionStart is called. If the start fails,
                // that connector is still non-null and gets rolled back in the handlers below.
                synchronizedConnectors[i] = (SQLConnectable) instance.getConnector((String) connectors[i]);
                synchronizedConnectors[i].transactionStart();
            }

            try {
                // The ReturnException is caught here so that returning from the block still
                // commits. It is rethrown only after all connectors have been committed and
                // stopped.
                PalioCompiler.tryExecute(transactionCode.code);
            } catch (ReturnException e) {
                returnCase = e;
            }

            for (int i = 0; i < connectors.length; i++) {
                synchronizedConnectors[i].commit();
                synchronizedConnectors[i].transactionStop();
            }
        } catch (PalioException ex) {
            // Null slots belong to connectors never reached because an earlier lookup or start
            // failed, so they are skipped.
            for (int i = 0; i < connectors.length; i++) {
                if (synchronizedConnectors[i] != null) {
                    synchronizedConnectors[i].rollback();
                    synchronizedConnectors[i].transactionStop();
                }
            }

            // On code 1, with the retry still allowed, the exception is rethrown if any connector
            // still reports an open transaction. Otherwise the whole transaction runs again once
            // with refresh false, so a second failure is thrown instead of retried.
            if (refresh && ex.getCode() == 1) {
                for (int i = 0; i < connectors.length; i++)
                    if (synchronizedConnectors[i] != null && synchronizedConnectors[i].isTransaction())
                        throw PalioException.putException(ex);

                transaction(connectors, transactionCode, false);
                return;
            }

            throw PalioException.putException(ex);
        } catch (Throwable ex) {
            for (int i = 0; i < connectors.length; i++)
                if (synchronizedConnectors[i] != null) {
                    synchronizedConnectors[i].rollback();
                    synchronizedConnectors[i].transactionStop();
                }
            throw PalioException.putException(ex);
        }

        // This is reached only after a successful commit, so a return from the block does not undo
        // the transaction.
        if (returnCase != null)
            throw returnCase;
    }

    /**
     * Single-connector form of the same sequence: start, run the block, commit and stop, or roll
     * back and stop on failure.
     */
    private void transaction(final SQLConnectable synchronizedConnector,
                               final PalioCode transactionCode, boolean refresh)
            throws PalioException {
        ReturnException returnCase = null;

        try {
            synchronizedConnector.transactionStart();
            try {
                PalioCompiler.tryExecute(transactionCode.code);
            } catch (ReturnException e) {
                returnCase = e;
            }

            synchronizedConnector.commit();
            synchronizedConnector.transactionStop();
        } catch (PalioException ex) {
            synchronizedConnector.rollback();
            synchronizedConnector.transactionStop();

            // The one retry happens only for code 1, while refresh is still true and the connector
            // reports isNoTransaction. The retry passes false, so it cannot loop.
            if (refresh && ex.getCode() == 1 && synchronizedConnector.isNoTransaction()) {
                transaction(synchronizedConnector, transactionCode, false);
                return;
            }

            throw PalioException.putException(ex);
        } catch (Throwable ex) {
            synchronizedConnector.rollback();
            synchronizedConnector.transactionStop();
            throw PalioException.putException(ex);
        }

        if (returnCase != null)
            throw returnCase;
    }


    /**
     * Runs the block in a transaction on the instance's default data connector.
     */
    public final void transaction(PalioCode transactionCode)  throws PalioException {
        transaction(instance.getDataConnector(), transactionCode, true);
    }

    /**
     * The name is resolved through instance.getConnector and cast to SQLConnectable. A connector
     * of another type fails with ClassCastException, which is not a PalioException.
     */
    public final void transaction(String connector, PalioCode transactionCode)  throws PalioException {
        transaction((SQLConnectable) instance.getConnector(connector), transactionCode, true);
    }

    /**
     * The read overloads forward to the default data connector or to a named one, and the name is
     * always the first argument when present. These plain forms return the connector's row list
     * unchanged.
     */
    public final List read(String query) throws PalioException {
        return instance.getDataConnector().read(query);
    }

    public final List read(String connector, String query) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query);
    }

    public final List read(String query, Object[] params) throws PalioException {
        return instance.getDataConnector().read(query, params);
    }

    public final List read(String query, Object[] params,
                     Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().read(query, params, outTypeParams);
    }

    public final List read(String connector, String query, Object[] params)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params);
    }

    public final List read(String connector, String query, Object[] params,
                     Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params,
                outTypeParams);
    }
    /**
     * A null start becomes 1 and a null count becomes 0 before forwarding. The count is narrowed
     * with intValue, so values above Integer.MAX_VALUE wrap. paramNameRowCount is passed through
     * unchanged.
     */
    public final List read(String query, Long start, Long count, String paramNameRowCount)
            throws PalioException {
        return instance.getDataConnector().read(query, start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }

    public final List read(String connector, String query, Long start, Long count, String paramNameRowCount)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }

    public final List read(String query, Object[] params, Long start,
                     Long count, String paramNameRowCount) throws PalioException {
        return instance.getDataConnector().read(query, params, start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }


    public final List read(String query, Object[] params,
                     Object[] outTypeParams, Long start, Long count,
                     String paramNameRowCount) throws PalioException {
        return instance.getDataConnector().read(query, params, outTypeParams,
                start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }

    public final List read(String connector, String query, Object[] params,
                     Long start, Long count, String paramNameRowCount)  throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params, start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }

    public final List read(String connector, String query, Object[] params,
                     Object[] outTypeParams, Long start, Long count,
                     String paramNameRowCount) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams,
                start != null ? start : new Long(1L),
                new Integer(count != null ? count.intValue() : 0),
                paramNameRowCount);
    }



    /**
     * Callback forms that pass rowParamName and a PalioCode block to the connector instead of
     * returning a list. What is done per row is decided by the connector.
     */
    public final void read(String rowParamName, String query, PalioCode code) throws PalioException {
        instance.getDataConnector().read(rowParamName, query, code);
    }

    public final void read(String connector, String rowParamName, String query, PalioCode code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, code);
    }

    public void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, code);
    }

    public void read(String connector, String rowParamName, String query,
                     Object[] params, PalioCode code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, params, code);
    }

    public void read(String rowParamName, String query,
                     Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params, outTypeParams, code);
    }

    public void read(String connector, String rowParamName, String query, Object[] params,
                    Object[] outTypeParams, PalioCode code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(rowParamName, query, params, outTypeParams, code);
    }



    /**
     * Same paging defaults as the list forms: a null start becomes LONG_ONE from Constants, and a
     * null count becomes 0.
     */
    public void read(String rowParamName, String query, Long start,
                     Long count, PalioCode code) throws PalioException {
        instance.getDataConnector().read(rowParamName, query,
                start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0), code);
    }

    public void read(String connector, String rowParamName, String query,
                    Long start, Long count, PalioCode code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(
                rowParamName, query,
                start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0), code);
    }

    public void read(String rowParamName, String query, Object[] params,
                     Long start, Long count, PalioCode code) throws PalioException {
        instance.getDataConnector().read(rowParamName, query, params,
                start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0), code);
    }

    public void read(String connector, String rowParamName, String query,
                    Object[] params,
                    Long start, Long count, PalioCode code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(
                rowParamName, query,
                params, start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0), code);
    }


    /**
     * Forms that take a Groovy Closure instead of a PalioCode block, with the same connector
     * choice and paging defaults.
     */
    public final void read(String query, Closure code) throws PalioException {
        instance.getDataConnector().read(query, code);
    }

    public final void read(String connector, String query, Closure code)  throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, code);
    }

    public void read(String query, Object[] params, Closure code) throws PalioException {
        instance.getDataConnector().read(query, params, code);
    }

    public void read(String connector, String query, Object[] params,
                    Closure code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, code);
    }

    public void read(String query, Object[] params,
                     Object[] outTypeParams, Closure code) throws PalioException {
        instance.getDataConnector().read(query, params, outTypeParams, code);
    }

    public void read(String connector, String query, Object[] params, Object[] outTypeParams,
                    Closure code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, outTypeParams, code);
    }

    public void read(String query, Long start, Long count, Closure code) throws PalioException {
        instance.getDataConnector().read(query, start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0),
                code);
    }

    public void read(String connector, String query, Long start, Long count, Closure code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0),
                code);
    }

    public void read(String query, Object[] params, Long start, Long count,
                     Closure code) throws PalioException {
        instance.getDataConnector().read(query, params, start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0),
                code);
    }

    public void read(String connector, String query, Object[] params, Long start, Long count,
                    Closure code) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).read(query, params, start != null ? start : LONG_ONE,
                new Integer(count != null ? count.intValue() : 0),
                code);
    }


    /**
     * The readLine overloads return the connector's single-row result. The exists methods below
     * test it only against null.
     */
    public final Object[] readLine(String query) throws PalioException {
        return instance.getDataConnector().readLine(query);
    }

    public final Object[] readLine(String query, Object[] params)
            throws PalioException {
        return instance.getDataConnector().readLine(query, params);
    }

    public final Object[] readLine(String query, Object[] params,
                             Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().readLine(query, params, outTypeParams);
    }

    public final Object[] readLine(String connector, String query)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query);
    }

    public final Object[] readLine(String connector, String query,
                             Object[] params) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query, params);
    }

    public final Object[] readLine(String connector, String query,
                             Object[] params, Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).readLine(query, params,
                outTypeParams);
    }


    /**
     * The write overloads forward a statement, with optional bind parameters, to the chosen
     * connector and return nothing.
     */
    public final void write(String query) throws PalioException {
        instance.getDataConnector().write(query);
    }

    public final void write(String query, Object[] params) throws PalioException {
        instance.getDataConnector().write(query, params);
    }

    public final void write(String connector, String query) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(query);
    }

    public final void write(String connector, String query, Object[] params)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(query, params);
    }


    /**
     * Sends several statements to the connector's write(Object[]) overload.
     */
    public final void writeBatch(Object[] queries)
            throws PalioException {
        instance.getDataConnector().write(queries);
    }

    public final void writeBatch(String connector, Object[] queries)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).write(queries);
    }


    /**
     * The writeClob overloads forward the String data to writeLob, together with the select query
     * that locates the target and its optional parameters.
     */
    public final void writeClob(String selectClob, String data) throws PalioException {
        instance.getDataConnector().writeLob(selectClob, data);
    }

    public final void writeClob(String selectClob, Object[] selectParams, String data)
            throws PalioException {
        instance.getDataConnector().writeLob(selectClob, selectParams, data);
    }

    public final void writeClob(String connector, String selectClob, String data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectClob, data);
    }

    public final void writeClob(String connector, String selectClob, Object[] selectParams, String data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectClob, selectParams, data);
    }


    /**
     * Like writeClob, but the data is a byte array, so the byte[] overload of writeLob is chosen.
     */
    public final void writeBlob(String selectBlob, byte[] data) throws PalioException {
        instance.getDataConnector().writeLob(selectBlob, data);
    }

    public final void writeBlob(String selectBlob, Object[] selectParams, byte[] data)
            throws PalioException {
        instance.getDataConnector().writeLob(selectBlob, selectParams, data);
    }

    public final void writeBlob(String connector, String selectBlob, byte[] data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectBlob, data);
    }

    public final void writeBlob(String connector, String selectBlob, Object[] selectParams, byte[] data)
            throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).writeLob(selectBlob, selectParams, data);
    }


    /**
     * Without parameters, null is passed for both the parameter array and the return-type array of
     * executePL_SQL.
     */
    public final Object[] execute(String query) throws PalioException {
        return instance.getDataConnector().executePL_SQL(query, null, null);
    }

    public final Object[] execute(String connector, String query) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executePL_SQL(query, null, null);
    }

    /**
     * params and returnTypesParams are forwarded as given, and the connector's Object[] result is
     * returned.
     */
    public final Object[] execute(String query, Object[] params, Object[] returnTypesParams)
            throws PalioException {
        return instance.getDataConnector().executePL_SQL(query, params, returnTypesParams);
    }

    public final Object[] execute(String connector, String query, Object[] params, Object[] returnTypesParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executePL_SQL(query, params, returnTypesParams);
    }


    /**
     * Passes null in place of the parameter array, and the returnType string is forwarded as
     * given.
     */
    public final Object executeFunction(String query, String returnType)
            throws PalioException {
        return instance.getDataConnector().executeFunction(query, null, returnType);
    }


    public final Object executeFunction(String connector, String query, String returnType)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeFunction(query, null, returnType);
    }


    public final Object executeFunction(String query, Object[] returnTypeParams,
                                  String returnType) throws PalioException {
        return instance.getDataConnector().executeFunction(query, returnTypeParams, returnType);
    }


    public final Object executeFunction(String connector, String query,
                                  Object[] returnTypeParams, String returnType)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeFunction(query,
                returnTypeParams, returnType);
    }


    /**
     * Passes null for both parameters and out types and discards the connector's result.
     */
    public final void executeProcedure(String query) throws PalioException {
        instance.getDataConnector().executeProcedure(query, null, null);
    }

    public final void executeProcedure(String connector, String query) throws PalioException {
        ((SQLConnectable) instance.getConnector(connector)).executeProcedure(query, null, null);
    }


    /**
     * Returns whatever array the connector produces for the out types given.
     */
    public final Object[] executeProcedure(String query, Object[] params, Object[] outTypeParams)
            throws PalioException {
        return instance.getDataConnector().executeProcedure(query, params, outTypeParams);
    }


    public final Object[] executeProcedure(String connector, String query,
                                     Object[] params, Object[] outTypeParams)
            throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).executeProcedure(query, params,
                outTypeParams);
    }


    /**
     * Fetches a value for the named sequence from the default data connector.
     */
    public Long getSequence(String sequenceName) throws PalioException {
        return instance.getDataConnector().getSequence(sequenceName);
    }


    public Long getSequence(String connector, String sequenceName) throws PalioException {
        return ((SQLConnectable) instance.getConnector(connector)).getSequence(sequenceName);
    }


    /**
     * Returns TRUE when readLine gives a non-null row and FALSE otherwise. It runs the query
     * through the same readLine overload, on the same connector.
     */
    public Boolean exists(String query) throws PalioException {
        return readLine(query) != null ? Boolean.TRUE : Boolean.FALSE;
    }


    public Boolean exists(String query, Object[] params) throws PalioException {
        return readLine(query, params) != null ? Boolean.TRUE : Boolean.FALSE;
    }

    public Boolean exists(String connector, String query) throws PalioException {
        return readLine(connector, query) != null ? Boolean.TRUE : Boolean.FALSE;
    }


    public Boolean exists(String connector, String query, Object[] params)
            throws PalioException {
        return readLine(connector, query, params) != null ? Boolean.TRUE : Boolean.FALSE;
    }

}

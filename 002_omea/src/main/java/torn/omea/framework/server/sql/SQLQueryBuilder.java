package torn.omea.framework.server.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import torn.omea.framework.core.OmeaPool;

/**
 * The class takes part in query building.
 * It collects the query text, walks the alias path needed by the query,
 * and records the requested column classes and the question mark parameters.
 */
public class SQLQueryBuilder implements SQLOutput {

    /** Whether the created SQL queries are formatted. */
    public static boolean FORMAT_QUERIES = true;

    /** The string buffer containing the query, being created. */
    private final StringBuffer buffer = new StringBuffer(256);
    /** The array of columns returned in this query. */
    private final ArrayList columnClasses = new ArrayList();
    /** List of question marks needed to be filled with objects before query executed. */
    private final ArrayList questions = new ArrayList(2);

    /** The backup map for stored aliases. */
    private final HashMap backupComponentAliases = new HashMap();
    /** The list of allocated aliases. */
    private final LinkedList aliasStack = new LinkedList();

    /** The current alias. */
    private String currentAlias;

    /** The previous alias. */
    private String previousAlias;

    /** The source table of this query builder. */
    private final SQLTable table;

    /**
     * Constructs the builder using the given table as the starting point.
     * @param table The table that is to be started from.
     */
    public SQLQueryBuilder(final SQLTable table) {
        super();

        this.table = table;

        // automatically create alias for the starting table
        final String alias = getAlias(table.getPool());
        // The starting alias stays at the bottom of the stack; the completion methods assert that
        // it is the only one left and is current.
        aliasStack.add(alias);
        currentAlias = alias;
        previousAlias = null;
    }

    /**
     * Get the current alias in the reference path (i.e. the last
     * thing that called createAlias).
     * @return Current alias in a reference path.
     */
    public String getCurrentAlias() {
        return currentAlias;
    }

    /**
     * Get previous current alias for the current path.
     * @return The previous alias (a mother path), or null after a switch back.
     */
    public String getPreviousAlias() {
        return previousAlias;
    }

    /**
     * Create another entry in the reference path.
     * @param paramRef A parameter that is to be matched in the deallocation function.
     * @param pool The pool the new alias shall point on.
     */
    public void createAliasAndSwitchTo(final Object paramRef, final OmeaPool pool) {
        // the param cannot be already added (two links to the same hash are not allowed)
        assert !backupComponentAliases.containsKey(paramRef);

        // add new alias and make it current
        final String alias = getAlias(pool);
        aliasStack.add(alias);
        // Saves the alias being left, keyed by paramRef, so the matching destroy call can return
        // to it.
        backupComponentAliases.put(paramRef, currentAlias);
        previousAlias = currentAlias;
        currentAlias = alias;
    }

    /**
     * Postpone the current entry.
     * @param paramRef A parameter that is matched (we refer it to the same parameter as creation function).
     */
    public void destroyAliasAndSwitchToPrevious(final Object paramRef) {
        // test that we refer to the same object that added this alias
        // (we can deallocate only the pointer from which we received
        // the allocation order)
        assert backupComponentAliases.containsKey(paramRef);

        // The alias is removed by value, so aliases must be destroyed in the reverse order of
        // their creation, each with the same paramRef used to create it.
        aliasStack.remove(currentAlias);
        // Restores the alias that was current when this paramRef created its alias, and frees the
        // key so the same paramRef can create an alias again.
        currentAlias = (String) backupComponentAliases.remove(paramRef);
        // The alias before the restored one is not kept, so appendPreviousAlias is not allowed
        // until the next createAliasAndSwitchTo.
        previousAlias = null;
    }

    /**
     * Switch the current entry (by its name).
     * @param alias New alias to be current.
     * @return The old alias.
     */
    public String switchAliasManually(final String alias) {
        // The alias stack is left unchanged, so a manually chosen alias does not reserve its name
        // against getAlias.
        final String oldAlias = currentAlias;
        previousAlias = null;
        currentAlias = alias;
        return oldAlias;
    }

    /**
     * Translate pool to alias that can be used in the query.
     * @param pool The pool the alias is desired for.
     * @return The alias representing the pool specified.
     */
    private String getAlias(final OmeaPool pool) {
        // Each run of letters gives its first letter in lower case, digits are kept, and other
        // characters only end a run: for example "order_item2" gives "oi2".
        final char[] name = pool.getId().toCharArray();
        final StringBuffer result = new StringBuffer(16);

        // keep the first letter of each run of letters and all digits
        boolean afterLetter = false;
        for (int i = 0; i < name.length; i++) {
            final char ch = name[i];

            if (Character.isLetter(ch)) {
                if (!afterLetter) result.append(Character.toLowerCase(ch));
                afterLetter = true;
            } else if (Character.isDigit(ch)) {
                result.append(ch);
                afterLetter = false;
            } else afterLetter = false;
        }

        // the result must not be in the stack yet
        for (; ;) {
            final String s = result.toString();
            if (!aliasStack.contains(s)) return s;
            result.append('_');
        }
    }

    /* -------------------------------------------------------------------------------- */
    /* Output operations (very close to the StringBuffer's)
     /* -------------------------------------------------------------------------------- */

    private int indent = 0;

    public SQLQueryBuilder indentToRight() {
        indent += 2;
        return indent();
    }

    public SQLQueryBuilder indent() {
        // When formatting is off nothing is appended, so the appended text must carry its own
        // separating spaces.
        if (FORMAT_QUERIES) {
            buffer.append('\n');
            for (int i = indent; i > 0; i--) {
                buffer.append(' ');
            }
        }
        return this;
    }

    public SQLQueryBuilder indentToLeft() {
        indent -= 2;
        return indent();
    }

    public SQLQueryBuilder append(final String string) {
        buffer.append(string);
        return this;
    }

    private boolean commaNeeded = false;

    /**
     * The first call after a reset appends nothing and only sets the flag; every later call
     * appends ", ".
     */
    public SQLQueryBuilder appendCommaIfNeeded() {
        if (commaNeeded) {
            return append(", ");
        } else {
            commaNeeded = true;
            return this;
        }
    }

    public void newSelect() {
        commaNeeded = false;
    }

    public SQLQueryBuilder append(final char ch) {
        buffer.append(ch);
        return this;
    }

    /**
     * Appends '?' and adds the object to the vector of query arguments.
     * Used with PreparedStatement.
     * @param value The object to be added as a query parameter.
     * @return This builder.
     */
    public SQLQueryBuilder appendQuestion(final Object value) {
        buffer.append('?');
        // Parameters are kept in the order of their question marks, which is the order
        // getQuestions returns them.
        questions.add(value);
        return this;
    }

    public SQLQueryBuilder appendCurrentAlias() {
        buffer.append(currentAlias);
        return this;
    }

    public SQLQueryBuilder appendPreviousAlias() {
        assert previousAlias != null;
        buffer.append(previousAlias);
        return this;
    }

    public void appendRequestedColumn(final Class clazz) {
        columnClasses.add(clazz);
    }

    /**
     * Add 'order by' part to the query
     * @return The query text complete.
     */
    public String queryCompletedWithOrder() {
        assert backupComponentAliases.isEmpty();
        assert aliasStack.size() == 1;
        assert aliasStack.get(0).equals(currentAlias);

        append(" order by ");
        // Reset so that the first ordering column gets no leading comma.
        commaNeeded = false;

        // The key mapper writes the key columns through this builder and may register column
        // classes; these are cut off below so that requestedColumnsClasses lists only the selected
        // columns.
        final int originalColumns = columnClasses.size();
        table.getKeyMapper().aliasColumns(this);

        while (columnClasses.size() > originalColumns) {
            columnClasses.remove(columnClasses.size() - 1);
        }
        return buffer.toString();
    }

    /**
     * Get the query string for the query built.
     * @return The whole query.
     */
    public String queryCompleted() {
        assert backupComponentAliases.isEmpty();
        assert aliasStack.size() == 1;
        assert aliasStack.get(0).equals(currentAlias);

        commaNeeded = false;
        return buffer.toString();
    }

    /**
     * Get the classes of columns returned by the query.
     * @return Classes of columns in the result of that query.
     */
    public Class[] requestedColumnsClasses() {
        assert backupComponentAliases.isEmpty();
        assert aliasStack.size() == 1;
        assert aliasStack.get(0).equals(currentAlias);

        return (Class[]) columnClasses.toArray(new Class[columnClasses.size()]);
    }

    /**
     * Get a list of objects in the place of question marks.
     * @return Array of objects in the order of questions, or null if there was no question mark.
     */
    public Object[] getQuestions() {
        assert backupComponentAliases.isEmpty();
        assert aliasStack.size() == 1;
        assert aliasStack.get(0).equals(currentAlias);

        // Returns null, not an empty array, when no parameter was added.
        return questions.isEmpty() ? null : questions.toArray();
    }

    public void putText(final String value) {
        append(value);
    }

    public void putParameter(final Object value) {
        appendQuestion(value);
    }

    public void putClob(final String clob) {
        // Select queries accept only text and parameters, so this always throws.
        throw new RuntimeException("Clob value in select query!");
    }

    public void putBlob(final byte[] blob) {
        throw new RuntimeException("Blob value in select query!");
    }
}

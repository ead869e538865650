/*
 * Maps a single key column to SimplePool identities for one SQL table. Reading passes the raw
 * column value through the SQLTypeHandler and asks the table's pool for the matching object id.
 * Writes and query conditions format keys through that same handler, either as literal text or as
 * "?" parameters queued on the target. The query methods append alias.column expressions to an
 * SQLQueryBuilder.
 */
package torn.omea.framework.server.sql;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Int;

class SimpleIdentityMapper implements SQLPrimaryKey
{
    private final String columnName;
    private final SQLTypeHandler handler;
    /**
     * Its pool is cast to SimplePool to get the key class and to resolve keys into object ids.
     */
    private SQLTable sqlTable;

    public SimpleIdentityMapper(SQLTable sqlTable, String columnName, SQLTypeHandler handler)
    {
        this.sqlTable = sqlTable;
        this.columnName= columnName;
        this.handler= handler;
    }

    public void aliasColumns(SQLQueryBuilder builder)
    {
        builder.appendCommaIfNeeded();
        builder.append(getSingleValue(builder.getCurrentAlias()));
        // Registers the pool's key class as the expected type of the column just added to the
        // select list.
        builder.appendRequestedColumn(((SimplePool) sqlTable.getPool()).getKeyClass());
    }

    public Object readValue(Object[] values, Int index)
    {
        // Consumes exactly one slot and advances the shared index, so the next mapper reads the
        // following column. A null key yields a null id.
        final Object key= handler.resolveSQL (values[index.value++]);
        return key==null ? null : ((SimplePool) sqlTable.getPool()).getObjectId (key);
    }

    public String columnsValues (final Object value, final SQLTarget target, final OmeaObjectId object)
    {
        // For column id and a literal key 7 this gives id=7, or id=? when the handler binds a
        // parameter.
        return columnName+'='+ values (value, target, object);
    }

    public void appendIsLike (SQLQueryBuilder select, String param)
    {
        throw new IllegalStateException("SQLTable$SimpleIdentityMapper.appendIsLike");
    }

    public String columns()
    {
        return columnName;
    }

    public String values (final Object value, final SQLTarget target, final OmeaObjectId object)
    {
        if (value==null)
            return SQLTypeHandlers.NULL;
        // The handler's output is caught by a throwaway SQLOutput. The one-element array lets the
        // anonymous class hand back the text.
        final String [] result= new String[1];
        handler.formatValue (((SimplePool.Id)value).getKey(), new SQLOutput()
        {
            public void putText (String arg)
            {
                result[0]= arg;
            }

            public void putParameter (Object arg)
            {
                // The queued parameter and the returned ? placeholder must stay in the same order
                // as the statement text.
                target.addQuestionValueToNextBatch (arg);
                result[0]= "?";
            }

            // Clob and blob output is ignored and leaves result[0] null, so values returns null
            // for such handlers.
            public void putClob (final String arg)
            {
            }

            public void putBlob (final byte[] arg)
            {
            }
        });
        return result[0];
    }

    public String getSingleValue(SimplePool.Id id)
    {
        // Raw key text, with no alias or column name, unlike the String overload.
        return id.getKey().toString();
    }

    public void isEqual(SQLQueryBuilder builder, String alias, OmeaObjectId object)
    {
        builder.append (getSingleValue (alias)).append ('=');
        // The builder acts as the SQLOutput, so the literal or parameter lands right after the =
        // sign.
        handler.formatValue (((SimplePool.Id)object).getKey(), builder);
    }

    public String getSingleValue(String alias)
    {
        return alias+'.'+columnName;
    }

    public void isEqual(SQLQueryBuilder select, String alias1, String alias2)
    {
        select.append(getSingleValue(alias1));
        select.append('=');
        select.append(getSingleValue(alias2));
    }

    // keys are split into "in (...)" groups of 50, joined with "or"
    public void isOneOf (final SQLQueryBuilder builder, final String alias, final Collection ids)
    {
        // If the limit were 2, ids a, b and c would give (t.k in (a, b) or t.k in (c)). An empty
        // collection appends nothing.
        boolean needComma= false;
        boolean needOr= false;
        int groupCount= 0;
        // Outer parentheses are added only when more than one group is possible, keeping the
        // or-joined groups together inside a larger condition.
        if (ids.size()>SQLDatabase.IN_QUERY_MAX_SET_SIZE)
            builder.append ('(');
        for (final Iterator iterator= ids.iterator(); iterator.hasNext();)
        {
            if (groupCount==0)
            {
                if (needOr)
                    builder.append (" or ");
                needOr= true;
                needComma= false;

                builder.append (getSingleValue (alias)).append (" in (");
                groupCount= SQLDatabase.IN_QUERY_MAX_SET_SIZE;
            }
            if (needComma)
                builder.append (", ");
            needComma= true;

            final SimplePool.Id id= (SimplePool.Id)iterator.next();
            handler.formatValue (id.getKey(), builder);

            groupCount--;
            // A full group is closed right away. The check after the loop closes a last, partly
            // filled group.
            if (groupCount==0)
                builder.append (')');
        }
        if (groupCount>0)
            builder.append (')');
        if (ids.size()>SQLDatabase.IN_QUERY_MAX_SET_SIZE)
            builder.append (')');
    }

    public void isNull (final SQLQueryBuilder builder, final String alias)
    {
        builder.append (getSingleValue (alias)).append (" is null");
    }

    /**
     * This key type needs no extra work after an object is handled.
     */
    public void executeAdditionalOperation (final OmeaObject object)
    {
    }
}

/*
 * Adapts the omea SQL database to a jPALIO SQL connector: tables are registered with
 * addSimpleTable, and getQueryResult builds SQL from an omea query, runs it through the connector
 * with output types derived from the requested columns' classes, and turns each row into an omea
 * object.
 */
package palio.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.server.sql.SQLDatabase;
import torn.omea.framework.server.sql.SQLQueryBuilder;
import torn.omea.framework.server.sql.SQLTable;
import torn.omea.framework.server.sql.SQLTypeHandler;
import torn.omea.framework.server.sql.SQLTypeHandlers;
import torn.omea.framework.utils.ErrorQueryResult;

/**
 * SQLDatabase whose queries run through a jPALIO SQL connector. Large texts and bytes are
 * LOB locators on Oracle, plain parameters elsewhere.
 */
public class SQLConnectorDatabase extends SQLDatabase {
    protected final ContextMetaData metadata;
    private final SQLConnector connector;

    public SQLConnectorDatabase(ContextMetaData metadata, SQLConnector connector) {
        this.metadata = metadata;
        this.connector = connector;
    }

    public ContextMetaData getMetadata() {
        return metadata;
    }

    public SQLConnector getConnector() {
        return connector;
    }

    /** Maps the simple pool to the table with its key in column ID. */
    public SQLTable addSimpleTable(String poolId, String table) {
        // The pool ID must name a SimplePool in the metadata, or the cast throws
        // ClassCastException; the pool's key class picks the handler of the ID column.
        SimplePool pool = (SimplePool) metadata.getPool(poolId);
        SQLTable result = new SQLTable(pool, table);
        addTable(result);
        result.mapSimpleIdentity("ID", handler_generic(pool.getKeyClass()));
        return result;
    }

    /** The objects the query selects, at most maxAllowed of them when it is positive. */
    public QueryResult getQueryResult(Query query, int maxAllowed) {
        ArrayList objects = new ArrayList();
        try {
            SQLQueryBuilder builder = getSQLQueryBuilderForRead(query);
            String sql = builder.queryCompletedWithOrder();
            Class[] classes = builder.requestedColumnsClasses();
            // One output type per requested column, in the same order, so the connector can
            // convert each column of a row.
            Object[] outTypes = new Object[classes.length];
            for (int i = 0; i < classes.length; i++) {
                outTypes[i] = SQLConnector.getOutTypeParamForClass(classes[i]);
            }
            // The limit passed is maxAllowed when positive and Integer.MAX_VALUE otherwise, so 50
            // reads at most 50 rows while 0 or -1 sets no practical cap.
            LinkedList rows = connector.read(sql, builder.getQuestions(), outTypes, Long.valueOf(1),
                    Integer.valueOf(maxAllowed > 0 ? maxAllowed : Integer.MAX_VALUE), (String) null);
            for (Iterator i = rows.iterator(); i.hasNext();) {
                objects.add(readObjectFromRow(query.getPool(), (Object[]) i.next()));
            }
        } catch (OmeaException e) {
            // Errors are not thrown: an OmeaException is returned as is inside an
            // ErrorQueryResult, and any other exception is first wrapped in an OmeaException.
            return new ErrorQueryResult(e);
        } catch (Exception e) {
            return new ErrorQueryResult(new OmeaException(e));
        }
        // Every row is converted before returning, so the returned iterator only walks the
        // in-memory list and no longer touches the connector.
        final Iterator result = objects.iterator();
        return new QueryResult() {
            public boolean hasNext() {
                return result.hasNext();
            }

            public OmeaObject next() {
                return (OmeaObject) result.next();
            }
        };
    }

    public String toUpper(String attribute) {
        // Wraps the attribute expression in SQL upper(), e.g. NAME gives upper(NAME).
        return "upper(" + attribute + ')';
    }

    protected SQLTypeHandler handler_timestamp() {
        return SQLTypeHandlers.questionTimestampHandler;
    }

    protected SQLTypeHandler handler_date() {
        return SQLTypeHandlers.questionDateHandler;
    }

    protected SQLTypeHandler handler_largeText() {
        return connector.getType() == SQLConnectable.ORACLE ? SQLTypeHandlers.clobHandler : SQLTypeHandlers.questionStringHandler;
    }

    protected SQLTypeHandler handler_largeBytes() {
        return connector.getType() == SQLConnectable.ORACLE ? SQLTypeHandlers.blobHandler : SQLTypeHandlers.questionBytesHandler;
    }
}

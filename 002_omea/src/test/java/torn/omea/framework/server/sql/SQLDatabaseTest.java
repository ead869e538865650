/*
 * Checks that an SQL mapping of the two test pools turns queries into SQL text with bound
 * parameters, turns table rows into objects, and turns inserted, changed and deleted objects into
 * a batch of statements. The mapping is built once in an anonymous subclass, and flat collapses
 * whitespace so statements compare as plain strings.
 */
package torn.omea.framework.server.sql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;
import torn.omea.framework.MemoryContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.Queries;

/**
 * Queries and object changes turned into SQL, as jPALIO's designer database maps its tables.
 */
public class SQLDatabaseTest extends TestCase
{
  private final SimplePool types = MemoryContext.TYPES;
  private final SimplePool objects = MemoryContext.OBJECTS;

  /**
   * Column order follows the mapping calls: ID, name, CODE, LAST_UPDATED, P_TREE_TYPE_ID. Select
   * lists and rows use that order.
   */
  private final SQLDatabase database = new SQLDatabase() {
    {
      SQLTable table = new SQLTable(types, "P_TREE_TYPES");
      addTable(table);
      table.mapSimpleIdentity("ID", handler_generic(Long.class));
      table.generic("name");
      table.mapReference("parent", "PARENT_ID");
      table = new SQLTable(objects, "P_OBJECTS");
      addTable(table);
      table.mapSimpleIdentity("ID", handler_generic(Long.class));
      table.generic("name");
      table.largeText("code", "CODE");
      table.timestamp("modified", "LAST_UPDATED");
      table.mapReference("type", "P_TREE_TYPE_ID");
    }
    // Timestamps and dates are bound as ? parameters, and large text and bytes go through handlers
    // that write them separately. Both choices shape the expected SQL below.
    protected SQLTypeHandler handler_timestamp() { return SQLTypeHandlers.questionTimestampHandler; }
    protected SQLTypeHandler handler_date() { return SQLTypeHandlers.questionDateHandler; }
    protected SQLTypeHandler handler_largeText() { return SQLTypeHandlers.clobHandler; }
    protected SQLTypeHandler handler_largeBytes() { return SQLTypeHandlers.blobHandler; }
  };

  private static String flat(String sql)
  {
    return sql.replaceAll("\\s+", " ").trim();
  }

  public void testQueryBecomesSelectWithParameters() throws Exception
  {
    Date since = new Date(5000);
    SQLQueryBuilder builder = database.getSQLQueryBuilderForRead(Queries.and(
      Queries.refAccess(OmeaFunctions.path(objects, "type.parent"), types.getObjectId(1L)),
      new AfterDate(OmeaFunctions.attribute(objects, "modified"), OmeaFunctions.fixed(since), true)));
    // The two-step path type.parent becomes one nested exists subquery per step, aliased t and t_.
    // The inclusive AfterDate becomes >= with its date as a parameter.
    assertEquals("select o.ID, o.name, o.CODE, o.LAST_UPDATED, o.P_TREE_TYPE_ID from P_OBJECTS o where"
      + " ( exists (select t.ID from P_TREE_TYPES t where o.P_TREE_TYPE_ID=t.ID and exists (select t_.ID"
      + " from P_TREE_TYPES t_ where t.PARENT_ID=t_.ID and t_.ID=1) ) ) and (LAST_UPDATED>=?) order by o.ID",
      flat(builder.queryCompletedWithOrder()));
    // The Date of 5000 ms is bound as a Timestamp of the same instant.
    assertEquals(Arrays.asList(new Object[] { new Timestamp(5000) }), Arrays.asList(builder.getQuestions()));

    builder = database.getSQLQueryBuilderForCount(new IsLike(OmeaFunctions.attribute(objects, "name"), "Head%", true));
    // The like pattern is written into the SQL itself, so the count query has no parameters and
    // getQuestions gives null.
    assertEquals("select count(*) from P_OBJECTS o where name like 'Head%'", flat(builder.queryCompleted()));
    assertNull(builder.getQuestions());
  }

  public void testRowBecomesObject() throws Exception
  {
    // Values come in column order, and the last one, 2, becomes the id of type 2 in the types
    // pool.
    OmeaObject object = database.readObjectFromRow(objects,
      new Object[] { Long.valueOf(10), "Header", "code", new Timestamp(1000), Long.valueOf(2) });
    assertEquals(objects.getObjectId(10L), object.getId());
    assertEquals("Header", object.getAttribute("name"));
    assertEquals(types.getObjectId(2L), object.getReference("type"));
  }

  public void testChangesBecomeStatements() throws Exception
  {
    final ArrayList batch = new ArrayList();
    // Records everything the database sends, in order, so the test can check the sequence of
    // parameters, statements and large-text writes.
    SQLTarget target = new SQLTarget() {
      public void addQuestionValueToNextBatch(Object value) { batch.add(value); }
      public void addBatch(String sql) { batch.add(flat(sql)); }
      public void updateBlobAtEnd(String select, byte[] data) { batch.add(select); }
      public void updateClobAtEnd(String select, String data) { batch.add(select + " <- " + data); }
    };
    MemoryContext context = new MemoryContext();
    OmeaObject stored = context.put(objects, 10, new Object[] { "name", "it's", "code", "x", "type", types.getObjectId(2L) });
    OmeaObject created = objects.getFactory().createObject(objects.getObjectId(11L), false);
    objects.getFactory().signObject(created);
    // The new object was not permanent and is made permanent, so it becomes an insert. The stored
    // one stays permanent and becomes an update, and after makeTransitory it becomes a delete.
    created = created.getEditableCopy(null);
    created.makePermanent();
    created.setAttribute("code", "body");
    database.sqlOperation(created, target);
    OmeaObject changed = stored.getEditableCopy(null);
    changed.setAttribute("modified", new Date(1000));
    database.sqlOperation(changed, target);
    changed.makeTransitory();
    database.sqlOperation(changed, target);
    // The leading null is the unset modified value bound to the insert's ?. CODE is left out of
    // the insert and update and written by its own select: body for 11 and the unchanged x for 10.
    // The name it's is quoted as 'it''s', and the unset name and type of 11 become NULL.
    assertEquals(Arrays.asList(new Object[] { null,
      "insert into P_OBJECTS (ID, name, LAST_UPDATED, P_TREE_TYPE_ID) values (11, NULL, ?, NULL)",
      "select CODE from P_OBJECTS where ID=11 <- body", "select CODE from P_OBJECTS where ID=10 <- x", new Timestamp(1000),
      "update P_OBJECTS set name='it''s', LAST_UPDATED= ?, P_TREE_TYPE_ID=2 where ID=10",
      "delete from P_OBJECTS where ID=10" }), batch);
  }
}

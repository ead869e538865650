package torn.omea.framework.queries;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;
import torn.omea.framework.MemoryContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctions;

/**
 * Queries deciding on the objects of StandardPools, as the designer context and the Designer's sets use them.
 */
public class QueriesTest extends TestCase
{
  private final MemoryContext context = new MemoryContext();
  private final SimplePool types = MemoryContext.TYPES;
  private final SimplePool objects = MemoryContext.OBJECTS;

  protected void setUp() throws Exception
  {
    context.put(types, 1, new Object[] { "name", "Root" });
    context.put(types, 2, new Object[] { "name", "Pages", "parent", types.getObjectId(1L) });
    context.put(objects, 10, new Object[] { "name", "Header", "code", "PAGE_HEAD", "type", types.getObjectId(2L),
      "modified", new Date(1000) });
    context.put(objects, 11, new Object[] { "name", "body", "code", "BODY_MAIN", "type", types.getObjectId(1L),
      "modified", new Date(3000) });
    // Object 12 has no type and no modified date, and its code is empty rather than missing, so it
    // is the case for null references and for empty text.
    context.put(objects, 12, new Object[] { "name", "free", "code", "" });
  }

  /**
   * Keys go into a set, so the order in which a query yields objects does not matter.
   */
  private Set keys(Query query) throws Exception
  {
    Set keys = new HashSet();
    for (QueryResult result = context.select(query); result.hasNext();)
      keys.add(((SimplePool.Id) result.next().getId()).getKey());
    return keys;
  }

  private static Set set(long[] keys)
  {
    Set set = new HashSet();
    for (int i = 0; i < keys.length; i++)
      set.add(Long.valueOf(keys[i]));
    return set;
  }

  public void testReferencesAndPaths() throws Exception
  {
    assertEquals(set(new long[] { 10 }), keys(Queries.refAccess(objects, "type", types.getObjectId(2L))));
    assertEquals(set(new long[] { 12 }), keys(Queries.accessNull(objects, "type")));
    // Only 10 matches: its type 2 has parent 1, type 1 of object 11 has no parent, and 12 has no
    // type at all.
    assertEquals(set(new long[] { 10 }), keys(Queries.refAccess(OmeaFunctions.path(objects, "type.parent"),
      types.getObjectId(1L))));
    assertEquals(set(new long[] { 10, 11 }), keys(Queries.refAccessOneOf(OmeaFunctions.reference(objects, "type"),
      Arrays.asList(new OmeaObjectId[] { types.getObjectId(1L), types.getObjectId(2L) }))));
    assertEquals("Pages", OmeaFunctions.pathToAttribute(objects, "type.name").getResult(context, objects.getObjectId(10L)));
  }

  public void testAttributes() throws Exception
  {
    // The third argument makes case count: "%_h%d" finds PAGE_HEAD only when it is false.
    assertEquals(set(new long[] { 11 }), keys(new IsLike(OmeaFunctions.attribute(objects, "code"), "BODY%", true)));
    assertEquals(set(new long[] { 10 }), keys(new IsLike(OmeaFunctions.attribute(objects, "code"), "%_h%d", false)));
    assertEquals(set(new long[] {}), keys(new IsLike(OmeaFunctions.attribute(objects, "code"), "%_h%d", true)));
    assertEquals(set(new long[] { 12 }),
      keys(Queries.isEqual(OmeaFunctions.attribute(objects, "name"), OmeaFunctions.fixed("free"))));
    // BeforeDate and AfterDate leave the boundary out unless the last flag is true: object 10,
    // modified at exactly 1000, is after 1000 only with true. Object 12 has no date and never
    // matches.
    assertEquals(set(new long[] { 10 }), keys(new BeforeDate(OmeaFunctions.attribute(objects, "modified"),
      OmeaFunctions.fixed(new Date(2000)), false)));
    assertEquals(set(new long[] { 11 }), keys(new AfterDate(OmeaFunctions.attribute(objects, "modified"),
      OmeaFunctions.fixed(new Date(1000)), false)));
    assertEquals(set(new long[] { 10, 11 }), keys(new AfterDate(OmeaFunctions.attribute(objects, "modified"),
      OmeaFunctions.fixed(new Date(1000)), true)));
  }

  /**
   * 13 lacks the code attribute, so "%" matches the empty code of 12 but not 13.
   */
  public void testLikeOnEmptyAndMissingText() throws Exception
  {
    context.put(objects, 13, new Object[] { "name", "no code" });
    assertEquals(set(new long[] { 10, 11, 12 }), keys(new IsLike(OmeaFunctions.attribute(objects, "code"), "%", true)));
  }

  public void testLogic() throws Exception
  {
    Query named = Queries.isEqual(OmeaFunctions.attribute(objects, "name"), OmeaFunctions.fixed("body"));
    assertEquals(set(new long[] { 10, 12 }), keys(Queries.not(named)));
    assertEquals(set(new long[] { 11 }), keys(Queries.and(named, Queries.all(objects))));
    assertEquals(set(new long[] {}), keys(Queries.and(named, Queries.none(objects))));
    assertEquals(set(new long[] { 10, 12 }),
      keys(Queries.oneOf(Arrays.asList(new OmeaObjectId[] { objects.getObjectId(10L), objects.getObjectId(12L) }))));
    assertEquals(set(new long[] { 11 }), keys(Queries.is(objects.getObjectId(11L))));
  }

  /**
   * Putting an object into the context does not count as fetching it; the cached decision throws
   * and names the object to fetch.
   */
  public void testCachedDecisionNeedsTheObjectFetchedFirst() throws Exception
  {
    try {
      Queries.refAccess(objects, "type", types.getObjectId(2L)).fitsCached(context, objects.getObjectId(10L));
      fail();
    } catch (OmeaObjectUnavailableException e) {
      assertEquals(objects.getObjectId(10L), e.getObjectId());
    }
  }
}

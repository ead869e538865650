/*
 * Runs a client context against an in-memory server context over a local socket and checks reads,
 * commits, commit notices, rollback after a dropped connection, and a get pending while a client
 * cache reopens. setUp stores object 10 named Header and starts a server and a client on a free
 * port under one service name. It also queues every commit notice the client context reports, and
 * tearDown shuts the client and then the server down.
 */
package torn.omea.framework.net;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import torn.omea.framework.MemoryContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

/**
 * The designer context chain: an OmeaServiceAgent over a server context, an OmeaServiceClient on
 * the Designer's side and a TransactionContext editing through it.
 */
public class RemoteContextTest extends TestCase
{
  private final MemoryContext serverContext = new MemoryContext();
  private final SimplePool objects = MemoryContext.OBJECTS;
  private DefaultServer server;
  private DefaultClient client;
  private OmeaServiceClient context;
  private final BlockingQueue notices = new ArrayBlockingQueue(10);

  protected void setUp() throws Exception
  {
    serverContext.put(objects, 10, new Object[] { "name", "Header" });
    // Binding port 0 lets the system pick a free port. The socket is closed so the server can bind
    // that port itself.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    server = new DefaultServer(port, new GenericServer.Delegate() {
      public User performAuthorization(Call connection) throws OmeaException
      {
        // The server's authorization puts the connection into listening and returns no user; the
        // client's authorization below only says null.
        connection.listenTo();
        return null;
      }
    });
    server.setServiceProvider("palio.designer-sql", new OmeaServiceAgent(serverContext, server, "palio.designer-sql"));
    client = new DefaultClient("localhost", port, 2, new GenericClient.Delegate() {
      public void subscriptionStarted() {}
      public void subscriptionFailed(OmeaException e) {}
      public void authorization(Call call) throws OmeaException { call.say(null); }
    }, new DefaultTimeouts());
    // The client context uses the same service name the agent was registered under on the server,
    // and the server context's metadata.
    context = new OmeaServiceClient(client, "palio.designer-sql", MemoryContext.META);
    context.addContextListener(new ContextListener() {
      // Notices arrive on a client thread, so they pass through a queue that the tests poll with a
      // timeout. add throws if ten notices sit unpolled.
      public void transactionCommited(TransactionNotice notice) { notices.add(notice); }
      public void contextOpened() {}
      public void contextClosed() {}
    });
  }

  protected void tearDown()
  {
    client.shutdown();
    server.shutdown();
  }

  public void testEditsAreCommittedAndNoticed() throws Exception
  {
    OmeaObjectId header = objects.getObjectId(10L);
    assertTrue(context.isOpen());
    assertEquals("Header", context.get(header).getAttribute("name"));
    // With errorIfNone false a missing id gives null, while the one-argument get throws
    // OmeaObjectDoesNotExistException.
    assertNull(context.get(objects.getObjectId(99L), false));
    try {
      context.get(objects.getObjectId(99L));
      fail();
    } catch (OmeaObjectDoesNotExistException e) {
    }

    TransactionContext editor = new TransactionContext(context);
    ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
    editor.addEditableContextListener(errors);
    editor.getEditable(header).setAttribute("name", "Page header");
    OmeaObject created = editor.newTransitoryObject(Queries.all(objects));
    created.setAttribute("name", "Footer");
    created.makePermanent();
    editor.commit();
    assertNull(errors.getLastError());

    // Waits up to ten seconds. If no notice comes, poll gives null and the next line fails.
    TransactionNotice notice = (TransactionNotice) notices.poll(10, TimeUnit.SECONDS);
    assertTrue(notice.getChangedObjects().contains(header));
    assertTrue(notice.getCreatedObjects().contains(created.getId()));
    assertEquals("Page header", serverContext.get(header).getAttribute("name"));
    assertEquals("Footer", context.get(created.getId()).getAttribute("name"));

    // Deleting the header and then rolling back must leave the header on the server.
    editor.getEditable(header).makeTransitory();
    editor.rollback();
    assertTrue(context.get(header, false) != null);
  }

  public void testLimitedSelectSeesTheOpenTransaction() throws Exception
  {
    TransactionContext editor = new TransactionContext(context);
    OmeaObject created = editor.newTransitoryObject(Queries.all(objects));
    created.makePermanent();
    // After the safepoint the new object exists only in the open transaction, so the limited
    // select can find it only by looking inside that transaction.
    editor.safepoint();
    assertTrue(editor.select(Queries.is(created.getId()), 10).hasNext());
    editor.rollback();
  }

  public void testTransactionOfADroppedConnectionIsRolledBack() throws Exception
  {
    Call call = client.newCall("palio.designer-sql", true);
    call.say(OmeaServiceAgent.CREATE_TRANSACTION);
    // The call asks the agent for a transaction, and its result is the transaction id that
    // MemoryContext's rollback later reports.
    Object id = CallParts.listenForResultOrError(call);
    client.restartCall(call); // the server sees the transaction's connection dropped
    client.finishCall(call);
    // The agent must roll back the orphaned transaction by itself. If the id doesn't arrive within
    // ten seconds, poll gives null and the assertion fails.
    assertEquals(id, serverContext.rolledBack.poll(10, TimeUnit.SECONDS));
  }

  public void testPendingGetOutlivesReopening() throws Exception
  {
    ObjectCacheContext cache = new ObjectCacheContext(context);
    final BlockingQueue got = new ArrayBlockingQueue(1);
    synchronized (serverContext) { // the server reads the object after the cache is reopened
      cache.getLater(objects.getObjectId(10L), new QueryMonitor() {
        public void performObject(OmeaObject object) { got.add(object); }
        public void queryError(OmeaException e) { got.add(e); }
        public void queryCompleted() {}
      });
      cache.contextOpened();
    }
    // The monitor queues either the object or the error. An error would surface here as a
    // ClassCastException, and a timeout as a NullPointerException.
    assertEquals("Header", ((OmeaObject) got.poll(10, TimeUnit.SECONDS)).getAttribute("name"));
  }
}

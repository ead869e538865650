/*
 * Exercises the Designer's network services on the test server through raw client calls, one
 * client per user, each closed with shutdown once its steps are done. The tests cover log-in and
 * user rights, editing an object inside a patch and downloading the closed patch, scheduler tasks,
 * and the compiler, executor and module services. State built by an earlier step of a test, such
 * as a created user, an open patch or a deactivated task, is what the later steps check. The
 * helpers client, query and download wrap the call protocol: say a request, listen to the answer,
 * finish the call.
 */
package palio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.connectors.SQLConnector;
import palio.services.ServiceCenter;
import palio.services.designer.PalioMetaData;
import palio.services.modules.PalioModuleEntry;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.GenericClient;
import torn.omea.net.LargeTransferMonitor;

/**
 * The global designer service of the sample web application (PalioServletTest's server), as the Designer calls it.
 */
public class DesignerServiceTest {
    /**
     * The shared server is started once for the whole class and stopped after its last test.
     */
    @BeforeClass
    public static void start() throws Exception {
        PalioServletTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        PalioServletTest.stop();
    }

    /** A client logged in as {instance, login, password}, or anonymous when login is null. */
    static DefaultClient client(final String instance, final String login, final String password) throws Exception {
        // The delegate's authorization callback answers the server's challenge with the three
        // credentials as one Object array, or with null to stay anonymous; the two subscription
        // callbacks do nothing.
        return new DefaultClient("127.0.0.1", PalioServletTest.designerPort, 2, new GenericClient.Delegate() {
            public void subscriptionStarted() {
            }

            public void subscriptionFailed(OmeaException e) {
            }

            public void authorization(Call call) throws OmeaException {
                call.say(login == null ? null : new Object[]{instance, login, password});
            }
        }, new DefaultTimeouts());
    }

    /**
     * Sends one question as a single exchange and returns the answer. A service-side refusal comes
     * back as an OmeaException value rather than being thrown, which is why callers test the
     * result with instanceof.
     */
    private static Object query(DefaultClient client, String service, Object question) throws Exception {
        return CallCases.query(client, service, question).call();
    }

    @Test
    public void logInAndCommons() throws Exception {
        DefaultClient anonymous = client(null, null, null);
        // One call carries two question-and-answer exchanges in order before finishCall: the
        // version first, then the list of instances.
        Call call = anonymous.newCall("palio.commons");
        call.say(ServiceCenter.COMMONS_VERSION);
        assertEquals("1.0.0", call.listenTo());
        call.say(ServiceCenter.COMMONS_INSTANCES);
        assertArrayEquals(new String[]{"sample"}, (String[]) call.listenTo());
        anonymous.finishCall(call);
        // Without a log-in, the instance service answers with an error object instead of the
        // versions map.
        assertTrue(query(anonymous, "palio.instance", "VERSIONS") instanceof OmeaException);
        anonymous.shutdown();

        DefaultClient admin = client("sample", "admin", "admin");
        assertTrue(CallCases.getAuthorizedUser(admin).call() instanceof AdminUser);
        assertEquals("1", ((Map) query(admin, "palio.instance", "VERSIONS")).get("REQUIRED_DESIGNER"));
        // The admin sets a new password for the user "locked", given only by login and instance.
        // The loop at the end still expects that login with the new password to be refused, so
        // changing a password does not unlock the account.
        assertTrue(query(admin, "palio.commons", new Object[]{ServiceCenter.COMMONS_PASSWD,
                new DesignerUser(null, "locked", "sample", null, null), null, "new"}).equals(CallParts.CONFIRMATION));
        // Creating a user answers the new user's id as a Long. Logging in with the new credentials
        // must then return a DesignerUser with that same id.
        Long created = (Long) query(admin, "palio.admin-users", new Object[]{"palio.admin-users.create", "jdoe", "John", "Doe", "pw", null});
        admin.shutdown();
        DefaultClient jdoe = client("sample", "jdoe", "pw");
        assertEquals(created, ((DesignerUser) CallCases.getAuthorizedUser(jdoe).call()).getId());
        jdoe.shutdown();

        DefaultClient designer = client("sample", "designer", "designer");
        DesignerUser user = (DesignerUser) CallCases.getAuthorizedUser(designer).call();
        // The roles collection prints in brackets, so a single role gives "[objects]".
        assertEquals("Ann Smith [objects]", user.getName() + ' ' + user.getRoles());
        // A designer without admin rights is refused user creation with an error answer.
        assertTrue(query(designer, "palio.admin-users", new Object[]{"palio.admin-users.create", "x", null, null, "x", null}) instanceof OmeaException);
        designer.shutdown();

        // Three refusals are checked: a wrong password, the locked account, and an unknown
        // instance. fail throws an AssertionError, which the catch of OmeaException does not
        // swallow, so an accepted log-in fails the test.
        for (String[] login : new String[][]{{"sample", "designer", "bad"}, {"sample", "locked", "new"}, {"none", "admin", "admin"}}) {
            DefaultClient refused = client(login[0], login[1], login[2]);
            try {
                CallCases.getAuthorizedUser(refused).call();
                fail(Arrays.toString(login));
            } catch (OmeaException e) {
                // refused
            } finally {
                // Each refused client is shut down in finally, even when the log-in unexpectedly
                // succeeds.
                refused.shutdown();
            }
        }
    }

    /**
     * A designer user opens a patch and edits object 16 through palio.designer-sql: the page shows it changed at once and
     * DS_HISTORY has the change; the closed patch downloads as a zip with the object's new code.
     */
    @Test
    public void editInPatchAndDownload() throws Exception {
        // Page 13 renders object 16's code. Index 2 of the request's result is the response body.
        String page = PalioServletTest.host + "/palio/html.run?_Instance=sample&_PageID=13";
        assertEquals("v1", PalioServletTest.request(page, null, null)[2]);
        DefaultClient designer = client("sample", "designer", "designer");
        assertEquals(CallParts.CONFIRMATION, query(designer, "palio.patches", new Object[]{"OPEN", null, "p1", "first patch"}));
        // The connector answer carries column names, a total row count and the rows as Object
        // arrays.
        SQLConnector.QueryResult patches = (SQLConnector.QueryResult) query(designer, "palio.connectors",
                new Object[]{"palio", "select ID, NAME from DS_PATCHES", 1L, 10});
        assertEquals("[ID, NAME] 1 p1", Arrays.toString(patches.columnNames) + ' ' + patches.allCount + ' ' + patches.data.get(0)[1]);
        Long patch = (Long) patches.data.get(0)[0];
        // Setting the patch makes this client's later edits belong to it, so the DS_HISTORY row
        // below carries the patch id.
        assertEquals(CallParts.CONFIRMATION, query(designer, "palio.patches", new Object[]{"SET", patch}));

        // Objects are read and written through the designer-sql service, described by the shared
        // metadata. Object tags are addressed by the Long key of their object.
        OmeaServiceClient context = new OmeaServiceClient(designer, "palio.designer-sql", PalioMetaData.getInstance());
        SimplePool tags = (SimplePool) PalioMetaData.getInstance().getPool("object tags");
        assertEquals("v$toString(1)", context.get(tags.getObjectId(16L)).getAttribute("content"));
        // The transaction context buffers edits until commit. Commit errors go to the listener,
        // which is why its last error is checked right after.
        TransactionContext editor = new TransactionContext(context);
        ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
        editor.addEditableContextListener(errors);
        editor.getEditable(tags.getObjectId(16L)).setAttribute("content", "v$toString(2)");
        editor.commit();
        assertEquals(null, errors.getLastError());
        // The page shows the new code at once, with no restart or reload step in between.
        assertEquals("v2", PalioServletTest.request(page, null, null)[2]);
        SQLConnector.QueryResult history = (SQLConnector.QueryResult) query(designer, "palio.connectors",
                new Object[]{"palio", "select OBJECT_POOL, OBJECT_ID, OPERATION_TYPE, PATCH_ID, USER_ID from DS_HISTORY where USER_ID = 1", 1L, 10});
        // Expected row: pool name, object id 16, operation U, the patch's id and user id 1.
        assertEquals("[object tags, 16, U, " + patch + ", 1]", Arrays.toString(history.data.get(0)));

        assertEquals(CallParts.CONFIRMATION, query(designer, "palio.patches", new Object[]{"CLOSE", patch}));
        byte[] zip = null;
        // Polls up to 100 times, 100 ms apart (about 10 s), because download answers null until
        // the closed patch is exported.
        for (int i = 0; i < 100 && zip == null; i++) {
            Thread.sleep(100); // the patch is exported in the background
            zip = download(designer, "palio.patches", new Object[]{"DOWNLOAD", patch});
        }
        ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip));
        StringBuilder names = new StringBuilder();
        // Entries ending in .palio are listed with their text as name=content, others by name
        // only, each followed by a space; hence the trailing space in the expected string.
        for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
            names.append(entry.getName()).append(entry.getName().endsWith(".palio") ? "=" + new String(entries.readAllBytes(), StandardCharsets.UTF_8) : "").append(' ');
        }
        assertEquals("database.xml tags/16.palio=v$toString(2) ", names.toString());
        designer.shutdown();
    }

    /** The file the service streams for the request, or null when it answers no length (a patch not closed). */
    static byte[] download(DefaultClient client, String service, Object[] request) throws Exception {
        Call call = client.newCall(service);
        try {
            call.say(request);
            // A ready file is announced by its length as an Integer answer; any other answer means
            // there is no file yet.
            if (!(call.listenTo() instanceof Integer)) return null;
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            // The monitor never cancels and turns a failure on either the source or the target
            // side into a test failure.
            DownloadFileProtocole.receiveFile(target, call, new LargeTransferMonitor() {
                public void transferProgress(long bytes) {
                }

                public boolean askForCancel() {
                    return false;
                }

                public void sourceFailed(Throwable e) {
                    fail(e.toString());
                }

                public void targetFailed(Throwable e) {
                    fail(e.toString());
                }
            });
            return target.toByteArray();
        } finally {
            // The call is finished in every case: for the null answer, for a full transfer, and
            // when receiving throws.
            client.finishCall(call);
        }
    }

    /** Task 1 runs on its period until deactivated, inactive task 2 never; the state of long task 3, which STOP ends. */
    @Test
    public void tasks() throws Exception {
        DefaultClient admin = client("sample", "admin", "admin");
        Object[] state = null;
        // Polls task 3's state for up to about 10 s, until the scheduler has started it.
        for (int i = 0; i < 100 && state == null; i++) {
            Thread.sleep(100); // the scheduler looks at P_TASKS every second
            state = (Object[]) query(admin, "palio.scheduler", new Object[]{"GET_STATE", 3L});
        }
        // The state is a pair: the task thread's Thread.State and its stack trace as an array. A
        // timed wait with Thread.sleep on the stack shows the long task running in a sleep.
        assertEquals(Thread.State.TIMED_WAITING, state[0]);
        assertTrue(Arrays.toString((Object[]) state[1]).contains("java.lang.Thread.sleep"));
        // Inactive task 2 was never started, so it has no state at all.
        assertEquals(null, query(admin, "palio.scheduler", new Object[]{"GET_STATE", 2L}));
        assertEquals(CallParts.CONFIRMATION, query(admin, "palio.scheduler", new Object[]{"STOP", 3L}));
        // After STOP, waits up to about 5 s for task 3's state to become null.
        for (int i = 0; i < 50 && state != null; i++) {
            Thread.sleep(100);
            state = (Object[]) query(admin, "palio.scheduler", new Object[]{"GET_STATE", 3L});
        }
        assertEquals(null, state);
        String runs = "select TASK, count(*) from TASK_RUNS group by TASK";
        Thread.sleep(1000);
        // Two counts of runs per task, taken 1.5 s apart. Only task 1 may have rows, and its count
        // must grow over that interval.
        SQLConnector.QueryResult before = (SQLConnector.QueryResult) query(admin, "palio.connectors", new Object[]{"palio", runs, 1L, 10});
        Thread.sleep(1500);
        SQLConnector.QueryResult after = (SQLConnector.QueryResult) query(admin, "palio.connectors", new Object[]{"palio", runs, 1L, 10});
        assertEquals(1, after.data.size());
        assertEquals(1L, after.data.get(0)[0]);
        assertTrue((Long) after.data.get(0)[1] > (Long) before.data.get(0)[1]);

        // Task 1 is deactivated by editing its "active" attribute through the same designer-sql
        // context used for objects.
        TransactionContext editor = new TransactionContext(new OmeaServiceClient(admin, "palio.designer-sql", PalioMetaData.getInstance()));
        editor.getEditable(((SimplePool) PalioMetaData.getInstance().getPool("tasks")).getObjectId(1L)).setAttribute("active", Boolean.FALSE);
        editor.commit();
        // The first wait gives the scheduler, which reads P_TASKS every second, time to see the
        // change before the baseline count is taken; the count must then stay equal over the next
        // second.
        Thread.sleep(1500); // deactivated: no new run
        before = (SQLConnector.QueryResult) query(admin, "palio.connectors", new Object[]{"palio", runs, 1L, 10});
        Thread.sleep(1000);
        after = (SQLConnector.QueryResult) query(admin, "palio.connectors", new Object[]{"palio", runs, 1L, 10});
        assertEquals(before.data.get(0)[1], after.data.get(0)[1]);
        admin.shutdown();
    }

    /** Compile errors of PCML, an object's output run now and in the background (its error too), the modules. */
    @Test
    public void compileExecuteAndModules() throws Exception {
        DefaultClient admin = client("sample", "admin", "admin");
        Object error = query(admin, "palio.compiler", new Object[]{1L, "BROKEN", "ok\n$f(1,"});
        assertTrue(String.valueOf(error), error instanceof PalioException && ((PalioException) error).getMessage().contains("line 2"));
        // Asked with key 101 and "G", the compiler answers an array of error messages: empty for
        // valid PCML, one entry for the unclosed println.
        assertEquals(0, ((String[]) query(admin, "palio.compiler", new Object[]{101L, "G", "println 1"})).length);
        assertEquals(1, ((String[]) query(admin, "palio.compiler", new Object[]{101L, "G", "println("})).length);
        // A null source is answered with a PalioException.
        assertTrue(query(admin, "palio.compiler", new Object[]{1L, "EMPTY", null}) instanceof PalioException);
        // Asking the executor with a Long key answers that object's output as a string.
        assertEquals("head=PCML\n", query(admin, "palio.executor", 10L));
        // an object reading past the end of its vector: its error is the background run's result
        TransactionContext editor = new TransactionContext(new OmeaServiceClient(admin, "palio.designer-sql", PalioMetaData.getInstance()));
        // The transitory object is made permanent before its attributes are set, so the commit
        // creates it. Its type and object type are the entries with key 1.
        OmeaObject failing = editor.newTransitoryObject(Queries.all(PalioMetaData.getInstance().getPool("objects")));
        failing.makePermanent();
        failing.setAttribute("code", "FAILING");
        failing.setReference("type", ((SimplePool) PalioMetaData.getInstance().getPool("types")).getObjectId(1L));
        failing.setReference("object-type", PalioMetaData.objectTypes().getObjectId(1L));
        editor.commit();
        // The object's key is read only after the commit that created it, and is used below to
        // address its tag and to run it.
        Long key = (Long) ((SimplePool.Id) failing.getId()).getKey();
        // The content stores a one-element vector in v and then reads v[1].
        editor.getEditable(((SimplePool) PalioMetaData.getInstance().getPool("object tags")).getObjectId(key)).setAttribute("content", "$setLocalParam(\"v\", [1])$@v[1]");
        editor.commit();
        // The subscription is opened before the message is sent, so the background run's
        // notification cannot arrive unheard.
        BlockingQueue results = VersionerTest.notifications(admin, "palio.executor");
        CallCases.message(admin, "palio.executor", new Object[]{key}).call();
        // The notification is an Object array whose first element is the object's key; it is
        // waited for up to 30 s.
        Object[] result = (Object[]) results.poll(30, TimeUnit.SECONDS);
        assertEquals(key, result[0]);
        assertTrue(query(admin, "palio.modules", null) instanceof PalioModuleEntry[]);
        admin.shutdown();
    }
}

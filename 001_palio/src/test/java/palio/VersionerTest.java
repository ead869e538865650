/*
 * Starts the web application with a second instance, copy, whose versioner reads sample over the
 * designer service, then checks version files end to end through omea clients. writeCopy must run
 * before PalioServletTest.start, because it picks designerPort, which start writes into
 * config.xml. stop deletes copy.xml after the shared files are restored. Each background step is a
 * message whose end arrives as a notification, so run pairs a message call with a queue poll.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.connectors.SQLConnector;
import palio.services.designer.PalioMetaData;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.CallCases;
import torn.omea.net.DefaultClient;
import torn.omea.net.NotificationConsumer;

/**
 * Versions and version files between two instances of the sample web application: sample, and copy (an empty in-memory
 * database) whose versioner source is sample's palio.versioner-sql on the designer service.
 */
public class VersionerTest {
    /**
     * Created by writeCopy and deleted in stop, so the copy instance exists only while this class
     * runs.
     */
    static final Path COPY = new File("target/palio/WEB-INF/instances/copy.xml").toPath();
    /**
     * Pools used to turn numeric keys into object ids and to query versions and files.
     */
    private static final SimplePool VERSIONS = (SimplePool) VersionerMetaData.getInstance().getPool("versions");
    private static final SimplePool FILES = (SimplePool) VersionerMetaData.getInstance().getPool("files");

    @BeforeClass
    public static void start() throws Exception {
        // writeCopy sets designerPort before start, which then keeps it rather than choosing
        // another.
        writeCopy("designer");
        PalioServletTest.start();
    }

    /** Writes copy, whose versioner source is sample read as the user (password designer) on a new free designer port. */
    static void writeCopy(String sourceUser) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            PalioServletTest.designerPort = free.getLocalPort();
        }
        // copy's source URL uses the same port that start writes into config.xml; its in-memory
        // database is empty on every start.
        Files.writeString(COPY, "<instance>\n  <connector name=\"palio\" url=\"jdbc:hsqldb:mem:copy\" user=\"SA\" password=\"\"/>\n"
                + "  <admin user=\"admin\" password=\"admin\"/>\n  <versioner><source url=\"127.0.0.1:" + PalioServletTest.designerPort
                + "/sample\" user=\"" + sourceUser + "\" password=\"designer\"/></versioner>\n</instance>\n");
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            PalioServletTest.stop();
        } finally {
            Files.delete(COPY);
        }
    }

    /** The notifications the client gets from the service. */
    static BlockingQueue notifications(DefaultClient client, String service) throws Exception {
        // The consumer is called by the client, not the test thread, so a blocking queue hands the
        // messages over.
        final BlockingQueue queue = new LinkedBlockingQueue();
        client.setReaderForService(service, new NotificationConsumer() {
            public void subscriptionStarted() {
            }

            public void subscriptionStoped() {
            }

            public void consumeNotification(Object message) {
                queue.add(message);
            }
        });
        // Waits up to about 10 s for the subscription, and returns the queue even if it never
        // starts.
        for (int i = 0; i < 100 && !client.isSubscriptionEnabled(); i++) {
            Thread.sleep(100);
        }
        return queue;
    }

    /** Sends the message to palio.versioner-files and answers the notification that ends its background step. */
    private static Object run(DefaultClient client, BlockingQueue notifications, Object[] message) throws Exception {
        CallCases.message(client, "palio.versioner-files", message).call();
        // The call returns before the step ends; poll waits up to 30 s, and a timeout leaves null,
        // which fails assertNotNull.
        Object result = notifications.poll(30, TimeUnit.SECONDS);
        // A Throwable sent as the notification fails the test with that error as its message.
        if (result instanceof Throwable) throw new AssertionError(result);
        assertNotNull(result);
        return result;
    }

    private static Long createVersion(OmeaContext versioner, String name) throws Exception {
        TransactionContext editor = new TransactionContext(versioner);
        OmeaObject version = editor.newTransitoryObject(Queries.all(VERSIONS));
        // The transitory object must be made permanent before commit, or it would not be stored.
        version.makePermanent();
        version.setAttribute("name", name);
        editor.commit();
        // The numeric key comes from the SimplePool.Id after commit; create-date is set by the
        // service, so reading it back checks that the object was saved.
        Long id = (Long) ((SimplePool.Id) version.getId()).getKey();
        assertNotNull(versioner.get(VERSIONS.getObjectId(id)).getAttribute("create-date"));
        return id;
    }

    private static String page(String instance) throws Exception {
        return PalioServletTest.request(PalioServletTest.host + "/palio/html.run?_Instance=" + instance + "&_PageID=13", null, null)[2];
    }

    private static Object copyMedia(DefaultClient client) throws Exception {
        // Counts P_MEDIA rows on the copy's "palio" connector through palio.connectors and returns
        // the first column of the first row.
        return ((SQLConnector.QueryResult) CallCases.query(client, "palio.connectors", new Object[]{"palio", "select count(*) from P_MEDIA", 1L, 1})
                .call()).data.get(0)[0];
    }

    /**
     * Sample makes a full file of version 1.0 and, after object 16 changed, a difference file of 1.1 against 1.0 that holds
     * only that object. Copy sees them through palio.versioner-source-sql and executes them from the source: first without
     * media (ignore-media), then whole, then the difference; it serves sample's page 13. Sample has no source: an error.
     */
    @Test
    public void versionFilesFromSourceInstance() throws Exception {
        // Polls the copy every 200 ms, at most 150 times, while it answers 404.
        for (int i = 0; i < 150 && PalioServletTest.request(PalioServletTest.host + "/palio/html.run?_Instance=copy", null, null)[0].equals("404"); i++) {
            Thread.sleep(200); // the copy starts in a thread of its own
        }
        DefaultClient sample = DesignerServiceTest.client("sample", "admin", "admin");
        BlockingQueue created = notifications(sample, "palio.versioner-files");
        OmeaServiceClient versioner = new OmeaServiceClient(sample, "palio.versioner-sql", VersionerMetaData.getInstance());
        Long full = createVersion(versioner, "1.0");
        // A null base version makes a full file; the file must reference version 1.0.
        Long fullFile = (Long) run(sample, created, new Object[]{"palio.versioner-files.create", full, null});
        assertEquals(VERSIONS.getObjectId(full), versioner.get(FILES.getObjectId(fullFile)).getReference("version"));
        try {
            // sample has no versioner source, so querying it must throw OmeaException.
            new OmeaServiceClient(sample, "palio.versioner-source-sql", VersionerMetaData.getInstance()).select(Queries.all(FILES)).hasNext();
            fail("sample has no versioner source");
        } catch (OmeaException e) {
            // not connected
        }

        DefaultClient copy = DesignerServiceTest.client("copy", "admin", "admin");
        BlockingQueue executed = notifications(copy, "palio.portal-files");
        OmeaServiceClient source = new OmeaServiceClient(copy, "palio.versioner-source-sql", VersionerMetaData.getInstance());
        // The copy's source lists the full file first.
        assertEquals(FILES.getObjectId(fullFile), source.select(Queries.all(FILES)).next().getId());
        // With ignore-media, the page appears as "v1" but no media rows are copied; the whole run
        // then adds the one row.
        run(copy, executed, new Object[]{"palio.versioner-files.source-execute", fullFile, new String[]{"ignore-media"}});
        assertEquals("v1", page("copy"));
        assertEquals(0L, copyMedia(copy));
        run(copy, executed, new Object[]{"palio.versioner-files.source-execute", fullFile, new String[0]});
        assertEquals(1L, copyMedia(copy));

        TransactionContext editor = new TransactionContext(new OmeaServiceClient(sample, "palio.designer-sql", PalioMetaData.getInstance()));
        // Object 16's content renders as "v2"; only this change goes into the difference file.
        editor.getEditable(((SimplePool) PalioMetaData.getInstance().getPool("object tags")).getObjectId(16L)).setAttribute("content", "v$toString(2)");
        editor.commit();
        // Passing full as the base makes a difference file of 1.1 against 1.0.
        Long diffFile = (Long) run(sample, created, new Object[]{"palio.versioner-files.create", createVersion(versioner, "1.1"), full});
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
                DesignerServiceTest.download(copy, "palio.versioner-files", new Object[]{"DOWNLOAD_SOURCE", diffFile})));
        // A TreeSet sorts the entry names, so the comparison doesn't depend on zip order.
        TreeSet names = new TreeSet();
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        assertEquals("[database.xml, tags/16.palio]", names.toString());
        run(copy, executed, new Object[]{"palio.versioner-files.source-execute", diffFile, new String[0]});
        assertEquals("v2", page("copy"));

        CallCases.message(sample, "palio.versioner-files", new Object[]{"palio.versioner-files.drop", diffFile}).call();
        // The two-argument get gives null for the dropped file.
        assertNull(versioner.get(FILES.getObjectId(diffFile), false));
        copy.shutdown();
        sample.shutdown();
    }
}

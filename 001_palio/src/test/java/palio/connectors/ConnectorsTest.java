/*
 * Runs the connector tests against real local servers: a fake FTP server, Jetty running
 * PalioServlet, and an HSQLDB memory database. The server side lives in Servers, which is loaded
 * through a child-first class loader. Its static start creates the single Servers instance, and
 * its constructor brings up every instance before any test runs. Each test method then calls the
 * Servers method of the same purpose by reflection through check, and stop calls Servers.stop
 * last.
 */
package palio.connectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.core.command.CommandHandler;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.xml.sax.InputSource;

import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.PalioServlet;
import palio.config.ContextListener;
import palio.config.InstancesConfiguration;
import palio.listeners.WriterService;
import palio.pelements.PSession;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;

/**
 * An FTP round trip (refused transfers fail, broken ones are made again); then, in the nested class Servers, a second
 * jPALIO server in this JVM (PalioServlet and ContextListener in Jetty; base directory target, the test classes' parent)
 * whose instances share one HSQLDB memory database: c1 and c2 in a cluster, failover (palio is a cluster connector whose
 * first member is down; tcp and ldap connectors) and remote, whose palio connector is netobjects:// to c1 through the
 * global writer.
 */
public class ConnectorsTest {
    /**
     * Typed Object because the Servers class in it comes from the private loader and is not the
     * Servers class this class sees. It is used only by reflection.
     */
    private static Object servers;

    /**
     * The sample web application of PalioServletTest shares omea's meta-data registry with this class path, and an
     * instance registers its meta-data once per registry: Servers runs on palio and omea classes of a loader of its own.
     */
    @BeforeClass
    public static void start() throws Throwable {
        // These are the code sources (jar or directory) of palio's main classes, the test classes,
        // omea's net classes and torn.util.
        URL[] urls = {location(Instance.class), location(Servers.class), location(Call.class), location(torn.util.CollectionUtils.class)};
        ClassLoader loader = new URLClassLoader(urls, ConnectorsTest.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    // For palio. and torn. names this loader defines its own copy from its URLs
                    // instead of asking the parent first. Every other name, such as JUnit, Jetty
                    // or HSQLDB, still comes from the parent, so these classes stay shared.
                    if (type == null && (name.startsWith("palio.") || name.startsWith("torn."))) {
                        type = findClass(name);
                    }
                    return type != null ? type : super.loadClass(name, resolve);
                }
            }
        };
        try {
            // Building Servers starts Jetty and every instance; failures come back wrapped by
            // reflection.
            servers = loader.loadClass(Servers.class.getName()).getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            // Rethrowing the cause makes the report show the real startup failure instead of the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    @AfterClass
    public static void stop() throws Throwable {
        check("stop");
    }

    @Test
    public void ftpRoundTrip() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port; getServerControlPort reads the chosen one after
        // start.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("palio", "secret", "/"));
        ftp.setFileSystem(new UnixFakeFileSystem());
        ftp.getFileSystem().add(new DirectoryEntry("/"));
        ftp.start();
        try {
            Properties account = new Properties();
            account.setProperty("user", "palio");
            account.setProperty("password", "secret");
            FTPConnector connector = (FTPConnector) Connector.getConnector(null, "ftp", "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/",
                    account, 0, false, false, false);
            // The bytes include CR LF, a lone LF, a zero and a value above 127, so the round trip
            // only matches if the transfer leaves every byte unchanged.
            byte[] data = {'a', '\r', '\n', '\n', 0, (byte) 200};
            File sent = File.createTempFile("ftp", ".out"), received = File.createTempFile("ftp", ".in");
            Files.write(sent.toPath(), data);
            connector.storeFile("/file.bin", sent.getPath());
            connector.retriveFile("/file.bin", received.getPath());
            assertArrayEquals(data, Files.readAllBytes(received.toPath()));
            try {
                // A missing remote file must surface as a PalioException.
                connector.retriveFile("/missing.bin", received.getPath());
                fail();
            } catch (PalioException e) {
            }
            try {
                // Storing into a directory that does not exist must also fail.
                connector.storeFile("/missing/file.bin", sent.getPath());
                fail();
            } catch (PalioException e) {
            }
            // the first transfer each way breaks after its data: it is made again, whole, on a new connection
            for (String name : new String[]{"STOR", "RETR"}) {
                // The default handler is kept so the replacement can hand every later command back
                // to it.
                CommandHandler handler = ftp.getCommandHandler(name);
                // A one-element array so the lambda can change the flag.
                boolean[] broken = {false};
                ftp.setCommandHandler(name, (command, session) -> {
                    if (broken[0]) {
                        handler.handleCommand(command, session);
                        return;
                    }
                    broken[0] = true;
                    // The replacement replies 150 and moves data, but closes the session without a
                    // completion reply. For RETR only 3 of the 6 bytes are sent.
                    session.sendReply(150, "Transfer starts");
                    session.openDataConnection();
                    if (name.equals("STOR")) {
                        session.readData();
                    } else {
                        session.sendData(data, 3);
                    }
                    session.closeDataConnection();
                    session.close();
                });
            }
            // This succeeds only if the connector retries. The retry reaches the default handler
            // because the flag is already set.
            connector.storeFile("/again.bin", sent.getPath());
            connector.retriveFile("/again.bin", received.getPath());
            // The whole 6 bytes arriving shows the retried RETR replaced the 3-byte partial
            // result.
            assertArrayEquals(data, Files.readAllBytes(received.toPath()));
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void pageAndTransactionThroughNetobjects() throws Throwable {
        check("netobjects");
    }

    @Test
    public void failedTransactionStartThroughNetobjects() throws Throwable {
        check("failedTransactionStart");
    }

    @Test
    public void clusterConnectorFailOver() throws Throwable {
        check("failOver");
    }

    @Test
    public void tracedReadInSessionWithoutLogIn() throws Throwable {
        check("tracedRead");
    }

    @Test
    public void clusterSessions() throws Throwable {
        check("sessions");
    }

    /**
     * Calls the Servers method with this name by reflection, since its class is not visible here,
     * and unwraps the cause as start does.
     */
    private static void check(String name) throws Throwable {
        try {
            servers.getClass().getMethod(name).invoke(servers);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static URL location(Class type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /** The second server and the checks on it. */
    public static class Servers {
        /**
         * A relative path, so it is resolved against the working directory.
         */
        private static final File BASE = new File("target");
        /**
         * The XML attributes of every palio connector that uses the database; every instance
         * naming this URL shares the same memory database.
         */
        private static final String DB = "url='jdbc:hsqldb:mem:connectors' user='SA' password=''";
        private final Server server;
        private final String entry;
        private final int clusterPort;

        public Servers() throws Exception {
            // writer is the global writer's port and c2 is c2's cluster port. down gets no
            // listener, because freePort closes its socket, so connections to it fail.
            int writer = freePort(), c2 = freePort(), down = freePort();
            clusterPort = freePort();
            Properties sa = new Properties();
            sa.setProperty("user", "SA");
            ((PalioConnectable) Connector.getConnector(null, "palio", "jdbc:hsqldb:mem:connectors", sa, 0, false, false, false)).updateDatabase();
            if (new File(BASE, "connectors-test").exists()) {
                // Reverse order deletes the deepest paths first, so each directory is already
                // empty when its turn comes.
                Files.walk(new File(BASE, "connectors-test").toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            new File(BASE, "lib").mkdirs();
            write("config.xml", "<palio><config><logs dir='connectors-test/logs'/><writer port='" + writer + "'/></config>"
                    + "<instances dir='connectors-test/instances'/></palio>");
            // c1 listens on clusterPort and names c2's port as its peer, and c2 does the reverse
            // with the same password, making the two a cluster.
            write("connectors-test/instances/c1.xml", "<instance><connector name='palio' " + DB + "/><cluster port='" + clusterPort
                    + "' password='secret'><server host='127.0.0.1' port='" + c2 + "'/></cluster></instance>");
            write("connectors-test/instances/c2.xml", "<instance><connector name='palio' " + DB + "/><cluster port='" + c2
                    + "' password='secret'><server host='127.0.0.1' port='" + clusterPort + "'/></cluster></instance>");
            // The connector named palio is a cluster over down and live. The tcp and ldap
            // connectors also point at the unused port, so they are created without a server
            // behind them.
            write("connectors-test/instances/failover.xml", "<instance><connector name='down' url='jdbc:hsqldb:hsql://127.0.0.1:" + down
                    + "/none'/><connector name='live' " + DB + "/><connector name='palio' url='cluster' pool='down live'/><connector name='tcp' url='tcp://127.0.0.1:"
                    + down + "'/><connector name='ldap' url='ldap://127.0.0.1:" + down + "/dc=test'/></instance>");
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader()); // of the instances' Groovy code
            ServletContextHandler context = new ServletContextHandler();
            // The webapp runs on this loader's copies of the palio and torn classes.
            context.setClassLoader(getClass().getClassLoader());
            context.setContextPath("/palio");
            context.addEventListener(new ContextListener());
            context.addServlet(PalioServlet.class, "/html.run");
            server = new Server(new InetSocketAddress("127.0.0.1", 0));
            server.setHandler(context);
            server.start();
            // Each page is requested by appending an instance name to this URL.
            entry = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/palio/html.run?_Instance=";
            // c1 must have started before remote, because remote's connector reaches c1 through
            // the writer port.
            waitFor("c1");
            // remote is started from an in-memory DOM instead of a file in the instances
            // directory.
            InstancesConfiguration.startInstanceFromDOM(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                    new StringReader("<instance><connector name='palio' url='netobjects://127.0.0.1:" + writer + "/c1'/></instance>")))
                    .getDocumentElement(), "remote", "test");
            for (String name : new String[]{"c2", "failover", "remote"}) {
                waitFor(name);
            }
        }

        public void stop() throws Exception {
            server.stop();
            // After Jetty stops, failover's log must record its stop.
            assertTrue(Files.readString(new File(BASE, "connectors-test/logs/failover.log").toPath()).contains("Instance stopped"));
        }

        public void netobjects() throws Exception {
            String[] page = get(entry + "remote");
            // The status and body form the failure message, so a failing page shows what came
            // back.
            assertTrue(page[0] + page[1], page[0].equals("200") && page[1].contains("jPALIO"));
            PalioConnectable remote = Instance.getInstance("remote").getPalioConnector();
            // The remote instance's palio connector is a PalioConnector.
            assertTrue(remote instanceof PalioConnector);
            remote.transactionStart();
            try {
                // The insert and the rollback run through netobjects against c1's database.
                remote.write("insert into P_PRIVS (ID, NAME) values (77, 'gone')");
                remote.rollback();
            } finally {
                remote.transactionStop();
            }
            // The row being absent afterwards shows the rollback reached the shared database.
            assertNull(remote.readLine("select NAME from P_PRIVS where ID = 77"));
            try {
                // A SQL error on the remote side must come back as a PalioException.
                remote.read("select nothing from nowhere");
                fail();
            } catch (PalioException e) {
            }
        }

        /** A transaction whose start the remote server does not answer (it has stopped) is not started. */
        public void failedTransactionStart() throws Exception {
            Properties properties = new Properties();
            properties.setProperty("port", String.valueOf(freePort()));
            // A writer of its own on a fresh port, so it can be closed without touching the
            // server's writer.
            WriterService writer = new WriterService("stopping", null, properties);
            PalioConnectable remote = (PalioConnectable) Connector.getConnector(null, "palio", "netobjects://127.0.0.1:"
                    + properties.getProperty("port") + "/c1", new Properties(), 0, false, false, false);
            // This read succeeds while the writer is up, so the connector works before the writer
            // closes.
            assertNull(remote.readLine("select NAME from P_PRIVS where ID = 77"));
            writer.close();
            try {
                remote.transactionStart();
                fail();
            } catch (PalioException e) {
            }
            // After the failed start the connector must report that no transaction is open.
            assertTrue(remote.isNoTransaction());
        }

        public void failOver() throws Exception {
            assertTrue(get(entry + "failover")[1].contains("jPALIO"));
            Instance failover = Instance.getInstance("failover");
            // The cluster connector must have moved from down, which cannot connect, to live.
            assertEquals("live", ((ClusterConnector) failover.getConnectors().get("palio")).getConnector().getName());
            assertTrue(failover.getConnector("tcp") instanceof TCPConnector && failover.getConnector("ldap") instanceof LDAPConnector);
        }

        /** A traced read in a session without log-in (no user name to log). */
        public void tracedRead() throws Exception {
            Properties sa = new Properties();
            sa.setProperty("user", "SA");
            // The connector is named traced, the name the failing case's trace would log.
            Connector traced = Connector.getConnector(null, "traced", "jdbc:hsqldb:mem:connectors", sa, 0, true, false, false);
            Current current = new Current(Instance.getInstance("c1"));
            current.setSession(new PSession(Instance.getInstance("c1"), null, "127.0.0.1", null));
            // The connector sees the session only through the thread's Current, so it is set
            // before the read.
            Instance.setCurrent(current);
            try {
                assertNull(((SQLConnectable) traced).readLine("select NAME from P_PRIVS where ID = 77"));
            } finally {
                // Cleared in finally because the following tests run on this same thread.
                Instance.setCurrent(null);
            }
        }

        public void sessions() throws Exception {
            PSession one = new PSession(Instance.getInstance("c1"), null, "127.0.0.1", null);
            one.setParam("color", "red");
            // c2 finding c1's session by ID, with its parameter, shows the session is shared
            // through the cluster.
            PSession two = Instance.getInstance("c2").getSession(one.getID());
            assertEquals("red", two.getParam("color"));
            one.logout();
            // Polls for up to 100 × 50 ms = 5 s for c1's logout to reach c2.
            for (int i = 0; i < 100 && two.isAlive(); i++) {
                Thread.sleep(50);
            }
            assertFalse(two.isAlive());
            DefaultClient intruder = new DefaultClient("127.0.0.1", clusterPort, 1, new GenericClient.Delegate() {
                public void subscriptionStarted() {
                }

                public void subscriptionFailed(OmeaException e) {
                }

                // Answers with a password other than the one in the instance files.
                public void authorization(Call call) throws OmeaException {
                    call.say("guess");
                }
            }, new DefaultTimeouts());
            try {
                // c1's cluster port must refuse the query from a client whose authorization
                // failed.
                CallCases.query(intruder, "palio.cluster", new Object[]{"PARAMS", one.getID()}).call();
                fail();
            } catch (OmeaException e) {
            } finally {
                intruder.shutdown();
            }
        }

        private static int freePort() throws Exception {
            // Port 0 chooses a free port; the socket closes on return, freeing the port for the
            // caller.
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            }
        }

        private static void write(String path, String text) throws Exception {
            File file = new File(BASE, path);
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), text);
        }

        /** Waits for the instance's start (in a thread of its own) to end, its cluster included. */
        private static void waitFor(String name) throws Exception {
            File log = new File(BASE, "connectors-test/logs/" + name + ".log");
            // Polls up to 300 × 100 ms = 30 s. Instances whose names start with c must also have
            // their cluster set. On timeout it returns without error, and later checks fail.
            for (int i = 0; i < 300 && !(log.exists() && Files.readString(log.toPath()).contains("Instance started")
                    && (!name.startsWith("c") || Instance.getInstance(name).getCluster() != null)); i++) {
                Thread.sleep(100);
            }
        }

        /** {status, body} of a GET. */
        private static String[] get(String url) throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // Statuses of 400 and above have their body on the error stream, which can be null, so
            // the body is then "".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new String[]{String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }
}

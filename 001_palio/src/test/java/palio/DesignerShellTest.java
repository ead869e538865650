/*
 * Drives the Designer's Swing client against the test server: log-in through the login dialog, the
 * version check, and a session's main window, menus and favourites. All Swing access goes through
 * onEdt, which runs a Callable on the event thread with invokeAndWait and rethrows its exception
 * in the test thread. waitFor repeats such a check every 50 ms, at most 200 times. Log-ins start
 * the logon, then press the dialog's default button with the values the source filled in.
 * ObjectManagerTest reuses these static helpers and the frame-handler installation. The class is
 * skipped when the JVM has no display.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.awt.Window;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.application.session.DefaultSessionSource;
import palio.application.session.WorkspaceManager;
import palio.services.ServiceCenter;
import palio.services.users.DesignerUser;

import solvitix.Application;
import solvitix.main.MainFrame;
import solvitix.modules.start.FavoriteSessionsPane;
import solvitix.project.AnonymousConnector;
import solvitix.project.Session;

import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.Client;
import torn.stdframe.LoginDialog;

/**
 * The Designer against the global designer service of PalioServletTest's server, under a display (xvfb-run):
 * log-in through the login dialog, the version check, the main window of a session.
 */
public class DesignerShellTest {
    @BeforeClass
    public static void start() throws Exception {
        // A failed assumption here skips the whole class, but JUnit still runs the AfterClass
        // method, which is why stop checks for a display again.
        Assume.assumeFalse("a display is needed (xvfb-run)", GraphicsEnvironment.isHeadless());
        PalioServletTest.start();
        installFrameHandler();
    }

    /**
     * Shared with the other GUI test class in the same JVM and guarded by the synchronized method,
     * so the handler is installed at most once.
     */
    private static boolean frameHandlerInstalled;

    /** Installs the main windows' handler once for the tests of this JVM. */
    static synchronized void installFrameHandler() throws Exception {
        // The installation runs on the event thread, and the caller waits for it to finish.
        if (!frameHandlerInstalled) SwingUtilities.invokeAndWait(MainFrame::installFrameHandler);
        frameHandlerInstalled = true;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (!GraphicsEnvironment.isHeadless()) PalioServletTest.stop();
    }

    static DefaultSessionSource source(String login, String password) {
        // Arguments in order: login, password, host, the server's designer port, instance
        // "sample".
        return new DefaultSessionSource(login, password, "127.0.0.1", PalioServletTest.designerPort, "sample");
    }

    /**
     * AtomicReferences carry the result and any Exception out of the lambda. Runtime exceptions
     * are caught and rethrown too. An Error, such as a failed assertion, escapes invokeAndWait
     * wrapped in an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Waits (10 s at most) until the condition, checked on the event thread, holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // 200 tries at 50 ms give the 10 s limit; the check itself runs on the event thread each
        // time.
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition)) return;
            Thread.sleep(50);
        }
        fail("waited for " + what);
    }

    static LoginDialog loginDialog() throws Exception {
        // The dialog appears asynchronously after the logon starts, so the code waits for it and
        // then fetches it again on the event thread.
        waitFor("the login dialog", () -> showingLoginDialog() != null);
        return onEdt(DesignerShellTest::showingLoginDialog);
    }

    private static LoginDialog showingLoginDialog() {
        // Returns the first showing LoginDialog among all the application's windows, or null.
        for (Window window : Window.getWindows())
            if (window instanceof LoginDialog && window.isShowing()) return (LoginDialog) window;
        return null;
    }

    /** A new session of the source, logged in through the login dialog, with its main window shown. */
    static Session openSession(DefaultSessionSource source) throws Exception {
        // startLogon returns the session before the log-in is done. The dialog opens with the
        // source's login and password, and its default button submits them.
        Session session = onEdt(() -> Application.startLogon(source));
        LoginDialog dialog = loginDialog();
        onEdt(() -> {
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
        // The session's main frame exists and shows only after a successful log-in.
        waitFor("the main window", () -> MainFrame.getFrame(session) != null && MainFrame.getFrame(session).isShowing());
        return session;
    }

    /** Logs the session in with the login dialog's defaults (the source's) and waits for the end. */
    static void logIn(Session session) throws Exception {
        onEdt(() -> {
            session.startLogon();
            return null;
        });
        LoginDialog dialog = loginDialog();
        onEdt(() -> {
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
        // A failed attempt leaves the dialog open with its default button enabled again, so this
        // waits for either outcome and lets the caller check which one happened.
        waitFor("the log-in's end", () -> session.isConnected() || dialog.getRootPane().getDefaultButton().isEnabled());
    }

    @Test
    public void logInAsAdminAndDesigner() throws Exception {
        Session admin = new Session(source("admin", "admin"));
        logIn(admin);
        assertTrue(admin.isConnected());
        assertTrue(admin.isAdminUser());
        // The session's own connection can carry raw service queries besides the client's calls.
        Map versions = (Map) CallCases.query(admin.getConnection(), "palio.instance", "VERSIONS").call();
        assertEquals("1.0.0", versions.get("PALIO"));
        assertEquals("1", versions.get("REQUIRED_DESIGNER"));
        assertNotNull(admin.palio().context());
        onEdt(() -> {
            admin.closeSession();
            return null;
        });
        // Closing on the event thread disconnects at once, so the check needs no wait.
        assertFalse(admin.isConnected());

        Session designer = new Session(source("designer", "designer"));
        logIn(designer);
        assertTrue(designer.isConnected());
        assertFalse(designer.isAdminUser());
        assertTrue(designer.getUser() instanceof DesignerUser);
        assertEquals("Ann Smith", designer.getUserName());
        assertTrue(designer.getRoles().contains("objects"));
        onEdt(() -> {
            designer.closeSession();
            return null;
        });

        // the closed session logged in again as another user is that user's
        onEdt(() -> {
            designer.startLogon();
            return null;
        });
        LoginDialog dialog = loginDialog();
        onEdt(() -> {
            // The typed login and password replace the defaults taken from the source.
            dialog.setLogin("admin");
            dialog.setPassword("admin");
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
        waitFor("the log-in as admin", designer::isConnected);
        assertTrue(designer.isAdminUser());
        onEdt(() -> {
            designer.closeSession();
            return null;
        });
    }

    @Test
    public void instancesOfAServer() throws Exception {
        // Listing instances needs no log-in; the anonymous client is shut down in finally even
        // when the assertion fails.
        Client client = AnonymousConnector.anonymousClient("127.0.0.1", PalioServletTest.designerPort);
        try {
            Call call = client.newCall("palio.commons");
            call.say(ServiceCenter.COMMONS_INSTANCES);
            assertTrue(Arrays.asList((String[]) call.listenTo()).contains("sample"));
            client.finishCall(call);
        } finally {
            client.shutdown();
        }
    }

    @Test
    public void wrongPasswordShowsTheErrorAndLetsTryAgain() throws Exception {
        Session session = new Session(source("designer", "bad"));
        logIn(session);
        assertFalse(session.isConnected());
        LoginDialog dialog = loginDialog();
        // The error text is the label that is the second component of the dialog's content panel.
        String message = onEdt(() -> ((javax.swing.JLabel) ((javax.swing.JPanel) dialog.getContentPane()).getComponent(1)).getText());
        assertTrue(message, message.contains("Wrong login or password"));

        onEdt(() -> {
            dialog.setPassword("designer");
            dialog.getRootPane().getDefaultButton().doClick();
            return null;
        });
        waitFor("the second attempt", session::isConnected);
        // A session's name has the form login@host:port/instance.
        assertEquals("designer@127.0.0.1:" + PalioServletTest.designerPort + "/sample", session.getName());
        onEdt(() -> {
            session.closeSession();
            return null;
        });
    }

    /** The server restarted with a jPalio.jar that requires Designer build 2. */
    @Test
    public void aDesignerOlderThanTheServerRequiresIsRefused() throws Exception {
        // The manifest of the web application's jar is copied and its Required-Designer-Version
        // raised to 2. The server is stopped before the file is overwritten with a jar holding
        // only that manifest.
        Path jar = new File("target/palio/WEB-INF/lib/jPalio.jar").toPath();
        byte[] original = Files.readAllBytes(jar);
        Manifest manifest = new JarInputStream(new ByteArrayInputStream(original)).getManifest();
        manifest.getMainAttributes().putValue("Required-Designer-Version", "2");
        PalioServletTest.stop();
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        try {
            PalioServletTest.start();
            Session session = new Session(source("admin", "admin"));
            logIn(session);
            assertFalse(session.isConnected());
            LoginDialog dialog = loginDialog();
            String message = onEdt(() -> ((javax.swing.JLabel) ((javax.swing.JPanel) dialog.getContentPane()).getComponent(1)).getText());
            // The refusal names both the client's build and the build the server requires.
            assertEquals("This Designer (build 1) is older than build 2, which the server requires", message);
            onEdt(() -> {
                // The refused log-in leaves the dialog open, so it is disposed here.
                dialog.dispose();
                return null;
            });
        } finally {
            // The original jar bytes are written back only while the server is stopped, then it is
            // restarted, so the other tests see the unchanged server.
            PalioServletTest.stop();
            Files.write(jar, original);
            PalioServletTest.start();
        }
    }

    @Test
    public void mainWindowOfASession() throws Exception {
        Session session = openSession(source("admin", "admin"));
        // An opened session is registered with the workspace and becomes the active context.
        assertTrue(onEdt(() -> WorkspaceManager.getSessions().contains(session) && WorkspaceManager.getActiveContext() == session));

        JMenuBar menus = onEdt(() -> MainFrame.getFrame(session).getJMenuBar());
        // Four menus; the one at index 1 is "Jump to" with three items in order.
        assertEquals(4, menus.getComponentCount());
        assertEquals("Jump to", menus.getMenu(1).getText());
        assertEquals("Jump to object", menus.getMenu(1).getItem(0).getText());
        assertEquals("Jump to media", menus.getMenu(1).getItem(1).getText());
        assertEquals("Jump to page", menus.getMenu(1).getItem(2).getText());

        // a favourite is kept in the preferences, without its password
        Preferences start = Preferences.userRoot().node("solviTix/start");
        // The earlier value is kept to be restored in finally; null means there was none, so the
        // key is then removed.
        String before = start.get("favorite-sessions", null);
        try {
            onEdt(() -> {
                FavoriteSessionsPane.addToFavorites(session);
                return null;
            });
            // The stored entry is login@host:port/instance, with no password in it.
            assertTrue(start.get("favorite-sessions", ""), start.get("favorite-sessions", "").contains("admin@127.0.0.1:" + PalioServletTest.designerPort + "/sample"));
            onEdt(() -> {
                FavoriteSessionsPane.dropFavorite(session.getSource());
                return null;
            });

            // one of the default port and no instance is read back (the pane made anew)
            start.put("favorite-sessions", "admin@127.0.0.1:/");
            // The static pane field is cleared by reflection, so the next addToFavorites builds
            // the pane again and re-reads the preference value set just above.
            Field pane = FavoriteSessionsPane.class.getDeclaredField("pane");
            pane.setAccessible(true);
            onEdt(() -> {
                pane.set(null, null);
                FavoriteSessionsPane.addToFavorites(session);
                return null;
            });
            // The value read back is followed by the new entry, separated by "|".
            assertEquals("admin@127.0.0.1:/|admin@127.0.0.1:" + PalioServletTest.designerPort + "/sample", start.get("favorite-sessions", null));
        } finally {
            if (before == null) start.remove("favorite-sessions"); else start.put("favorite-sessions", before);
        }

        // The frame is taken before closing, because getFrame answers null afterwards. A frame
        // that is no longer displayable has been disposed.
        MainFrame frame = MainFrame.getFrame(session);
        onEdt(() -> {
            WorkspaceManager.closeSession(session);
            return null;
        });
        assertFalse(session.isConnected());
        assertNull(MainFrame.getFrame(session));
        assertFalse(frame.isDisplayable());
    }
}

/*
 * Drives the Designer's project module through its tabs: patches, global parameters, versions with
 * their files, and the versioner source of another instance. Each test opens a designer session on
 * an instance, opens the module from the main window's menu and through ModuleManager, then finds
 * components and actions by walking the showing component tree. Clicks that may open modal windows
 * are posted, and their results are awaited with waitFor. Downloads are checked by the entry names
 * of the saved zip. Executions are checked by the messages that a java.util.logging handler
 * collects from two loggers into a shared queue, and database effects by SQL sent through an admin
 * client's connector service.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static palio.DesignerShellTest.onEdt;
import static palio.DesignerShellTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.application.gui.StandardFormFrame;
import palio.application.session.DefaultSessionSource;
import palio.application.session.WorkspaceManager;
import palio.application.util.ActionBuilder;
import palio.connectors.SQLConnector;
import palio.services.designer.PalioMetaData;

import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.project.Session;
import solvitix.types.VersionFilesClosure5;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.net.CallCases;
import torn.omea.net.DefaultClient;

/**
 * The Designer's project module under a display (xvfb-run), against the sample instance and copy, whose versioner source is
 * sample (as in VersionerTest): patches and the history of an object; a global parameter; versions and their files, executed
 * with an option.
 */
public class DesignerProjectsTest {
    /**
     * An unbounded queue, filled by the handler from whatever thread logs and drained by
     * executed(); each entry reads "logger name: message".
     */
    private static final BlockingQueue<String> log = new LinkedBlockingQueue<String>();
    // held here: an unreferenced java.util.logging logger may be collected, and its handler with it
    private static final Logger[] loggers = {Logger.getLogger("solvitix.services.versioner"), Logger.getLogger("solvitix.portal-files")};
    /**
     * Only publish does any work: it tags each record with its logger's name, so executed can tell
     * the portal files' messages from the versioner's.
     */
    private static final Handler logHandler = new Handler() {
        public void publish(LogRecord record) {
            log.add(record.getLoggerName() + ": " + record.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // Skips the whole class without a display; stop checks the same condition, so nothing is
        // torn down that start never set up.
        Assume.assumeFalse("a display is needed (xvfb-run)", GraphicsEnvironment.isHeadless());
        // The copy instance's data is written before the shared server starts.
        VersionerTest.writeCopy("source");
        DesignerShellTest.start();
        // The handler is attached after the server starts, so records logged during startup are
        // not queued.
        for (Logger logger : loggers) logger.addHandler(logHandler);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Teardown goes through VersionerTest.stop rather than DesignerShellTest.stop.
        if (!GraphicsEnvironment.isHeadless()) VersionerTest.stop();
    }

    /** The main window of a new session; its application menu opens the project module. */
    private static ProjectManager projectModule(Session[] session, String instance) throws Exception {
        // session is a one-element array, so the caller gets the new session back along with the
        // module; the source connects on loopback to the designer port with the given instance.
        session[0] = DesignerShellTest.openSession(new DefaultSessionSource("designer", "designer", "127.0.0.1", PalioServletTest.designerPort, instance));
        onEdt(() -> {
            // Item 7 of the first menu is taken as the project module's entry; openModule then
            // returns that module.
            MainFrame.getFrame(session[0]).getJMenuBar().getMenu(0).getItem(7).doClick();
            return null;
        });
        return (ProjectManager) ModuleManager.openModule(session[0], "PROJECT_MANAGER");
    }

    /** The tab of the main window's project module, shown. */
    private static Container tab(Session session, int index) throws Exception {
        // The first showing tabbed pane under the main frame's content is taken as the module's.
        // Its tab is selected first, because find only returns showing components.
        JTabbedPane tabs = onEdt(() -> find(MainFrame.getFrame(session).getContentPane(), JTabbedPane.class, t -> true));
        onEdt(() -> {
            tabs.setSelectedIndex(index);
            return null;
        });
        return (Container) tabs.getComponentAt(index);
    }

    /**
     * Depth first, in component order; the first showing match wins. Subtrees under hidden
     * components are searched too, but they yield nothing, since their children are not showing
     * either.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && child.isShowing() && test.test(type.cast(child))) return type.cast(child);
            T found = child instanceof Container ? find((Container) child, type, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static AbstractButton button(Container root, Predicate<Action> action) {
        // Only buttons with an Action can match, so buttons that have just a text are never found
        // here.
        return find(root, AbstractButton.class, b -> b.getAction() != null && action.test(b.getAction()));
    }

    private static AbstractButton button(Container root, String name) {
        return button(root, a -> name.equals(a.getValue(Action.NAME)));
    }

    /** Clicks the button later (it may open a modal window). */
    private static void click(AbstractButton button) {
        // A null button fails here, before anything is posted; posting keeps the test thread free
        // to answer a modal window the click opens.
        assertNotNull(button);
        SwingUtilities.invokeLater(button::doClick);
    }

    private static <T extends Window> T window(Class<T> type) throws Exception {
        ArrayList<T> found = new ArrayList<T>();
        waitFor("a " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows())
                if (type.isInstance(window) && window.isVisible() && (type != Window.class || find(window, JFileChooser.class, c -> true) != null
                        || find(window, JOptionPane.class, c -> true) != null)) found.add(type.cast(window));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /** Fills the shown form frame with the fields and values and presses OK (later: an error opens a modal window). */
    private static void fillForm(Object... fields) throws Exception {
        StandardFormFrame frame = window(StandardFormFrame.class);
        onEdt(() -> {
            // fields alternate field name and value, set directly with setField; with no fields,
            // the form is just confirmed as it stands.
            for (int i = 0; i < fields.length; i += 2) frame.getForm().setField((String) fields[i], fields[i + 1]);
            return null;
        });
        // OK is posted because an error opens a modal window; fillForm does not wait for the frame
        // to close.
        SwingUtilities.invokeLater(frame::ok);
    }

    private static void saveAs(File file) throws Exception {
        Window dialog = window(Window.class);
        onEdt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
            // When no chooser shows, the option pane's message becomes the failure text, so the
            // server's error appears in the test report.
            assertNotNull(chooser == null ? String.valueOf(find(dialog, JOptionPane.class, c -> true).getMessage()) : null, chooser);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
        // A non-empty file marks the download as written.
        waitFor("the download", () -> file.length() > 0);
    }

    private static String zipEntries(File file) throws Exception {
        StringBuilder names = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Names are joined by single spaces in the archive's order, for example
                // "database.xml tags/16.palio".
                names.append(entry.getName()).append(' ');
            }
        }
        return names.toString().trim();
    }

    private static void select(JTree tree, int row) throws Exception {
        waitFor("row " + row + " of the tree", () -> tree.getRowCount() > row);
        onEdt(() -> {
            // The selection is cleared first: a row that stays selected through a reload would
            // otherwise not be selected again.
            tree.clearSelection(); // a row kept selected through a reload selects again
            tree.setSelectionRow(row);
            return null;
        });
    }

    private static void select(JTable table, int rows, int row) throws Exception {
        // Waits for the exact row count, so the selection lands only after the table has fully
        // loaded.
        waitFor(rows + " rows of the table", () -> table.getRowCount() == rows);
        onEdt(() -> {
            table.setRowSelectionInterval(row, row);
            return null;
        });
    }

    /** The next message of the portal files' log (the end of an execution), after the versioner's. */
    private static String executed() throws Exception {
        String message;
        while ((message = log.poll(60, TimeUnit.SECONDS)) != null && !message.startsWith("solvitix.portal-files")) ;
        return message;
    }

    private static void close(Session session) throws Exception {
        onEdt(() -> {
            WorkspaceManager.closeSession(session);
            return null;
        });
    }

    /**
     * A patch made in the patches tab becomes current; object 16 changed under it is in the patch, which closes and saves as
     * a zip; the history of the object shows the change in that patch.
     */
    @Test
    public void patchAndObjectHistory() throws Exception {
        Session[] session = new Session[1];
        ProjectManager module = projectModule(session, "sample");
        Container tab = tab(session[0], 0);
        // In tab 0, Add opens the form of a new patch, named p1.
        click(onEdt(() -> button(tab, "Add")));
        fillForm("name", "p1");
        JTree tree = onEdt(() -> find(tab, JTree.class, t -> true));
        select(tree, 0);
        // Row 0 of the tree is the new patch, kept to compare with its end date and with the
        // history.
        OmeaObjectId patch = onEdt(() -> (OmeaObjectId) tree.getPathForRow(0).getLastPathComponent());
        onEdt(() -> {
            // Set as current makes the patch record the session's later changes.
            button(tab, "Set as current").doClick();
            return null;
        });

        SimplePool objects = (SimplePool) PalioMetaData.getInstance().getPool("objects");
        SimplePool tags = (SimplePool) PalioMetaData.getInstance().getPool("object tags");
        // The edits bypass the GUI: they go through a TransactionContext over the session's
        // context and are committed with ActionBuilder, changing both the name of object 16 and
        // the content of its tag in the "object tags" pool.
        TransactionContext editor = new TransactionContext(session[0].palio().context());
        editor.getEditable(objects.getObjectId(16L)).setAttribute("name", "Designed 2");
        editor.getEditable(tags.getObjectId(16L)).setAttribute("content", "v$toString(3)");
        ActionBuilder.commit(editor);

        onEdt(() -> {
            button(tab, "Close").doClick();
            return null;
        });
        // The patch counts as closed once its endDate attribute is set in the session's context.
        waitFor("the closed patch", () -> session[0].palio().context().get(patch).getAttribute("endDate") != null);
        select(tree, 0);
        File zip = File.createTempFile("patch", ".zip");
        // The temporary file is deleted at once so that only its path is used; saveAs then waits
        // until the download has filled it.
        zip.delete();
        click(onEdt(() -> button(tab, "Save the patch")));
        saveAs(zip);
        // The patch's zip must hold only database.xml and the tag of object 16.
        assertEquals("database.xml tags/16.palio", zipEntries(zip));
        zip.delete();

        onEdt(() -> {
            module.showElementHistory(objects.getObjectId(16L));
            return null;
        });
        // The history table is searched from the tab's parent, because showElementHistory shows it
        // in another tab.
        JTable history = onEdt(() -> find(tab.getParent(), JTable.class, t -> true)); // in the history tab
        // newest first: the other test's version file may have updated the object before, in no patch
        waitFor("the object's history", () -> history.getRowCount() > 0 && patch.equals(history.getValueAt(0, 4)));
        assertEquals("Updated", onEdt(() -> history.getValueAt(0, 1)));
        assertEquals(objects.getObjectId(16L), onEdt(() -> history.getValueAt(0, 2)));
        close(session[0]);
    }

    /**
     * Versions 1.0 (a full file) and 1.1 (an update from 1.0) made in the versions tab; the update saved as a zip and
     * dropped, the full file executed on sample without its tasks; copy executes the full file of its source (sample)
     * without media. The notifications reach the Designer's log.
     */
    @Test
    public void filesOfVersionsCreatedAndExecuted() throws Exception {
        Session[] session = new Session[1];
        projectModule(session, "sample");
        // Tab 3 is the versions tab.
        Container tab = tab(session[0], 3);
        JTree versions = onEdt(() -> find(tab, JTree.class, t -> true));
        JTable files = onEdt(() -> find(tab, JTable.class, t -> true));
        for (String name : new String[]{"1.0", "1.1"}) {
            // Two Add actions share the tab; the one that is not a VersionFilesClosure5 adds a
            // version, while the VersionFilesClosure5 one adds a file.
            click(onEdt(() -> button(tab, a -> "Add".equals(a.getValue(Action.NAME)) && !(a instanceof VersionFilesClosure5))));
            fillForm("name", name);
            // One row is awaited after 1.0 and two after 1.1.
            waitFor("version " + name, () -> versions.getRowCount() == ("1.0".equals(name) ? 1 : 2));
        }
        select(versions, 0);
        OmeaObjectId full = onEdt(() -> (OmeaObjectId) versions.getPathForRow(0).getLastPathComponent());
        click(onEdt(() -> button(tab, a -> a instanceof VersionFilesClosure5)));
        // An empty form gives version 1.0 a full file.
        fillForm();
        waitFor("the full file", () -> files.getRowCount() == 1);
        select(versions, 1);
        click(onEdt(() -> button(tab, a -> a instanceof VersionFilesClosure5)));
        // Setting diff-version to 1.0's id makes 1.1's file an update from 1.0.
        fillForm("diff-version", full);

        select(files, 1, 0);
        assertEquals("Update from 1.0 to 1.1", onEdt(() -> files.getValueAt(0, 1)));
        File zip = File.createTempFile("version", ".zip");
        zip.delete();
        click(onEdt(() -> button(tab, "Save the file")));
        saveAs(zip);
        assertEquals("database.xml", zipEntries(zip));
        zip.delete();
        // The files' Delete is searched from the parent of the ObjectTransferBorder around the
        // files table, so the versions' own Delete is not found instead.
        click(onEdt(() -> button(SwingUtilities.getAncestorOfClass(palio.application.gui.ObjectTransferBorder.class, files).getParent(), "Delete")));
        Window question = window(Window.class);
        JOptionPane confirm = onEdt(() -> find(question, JOptionPane.class, c -> true));
        onEdt(() -> {
            // Setting YES as the option pane's value answers the question without clicking its
            // button.
            confirm.setValue(JOptionPane.YES_OPTION);
            return null;
        });
        waitFor("the dropped file", () -> files.getRowCount() == 0);

        select(versions, 0);
        select(files, 1, 0);
        click(onEdt(() -> button(tab, "Execute")));
        // ignore-tasks set to true executes the full file on sample without its tasks.
        fillForm("ignore-tasks", Boolean.TRUE);
        assertEquals("solvitix.portal-files: The portal file completed", executed());
        close(session[0]);

        // copy, with a designer user of its own, executes sample's full file from its versioner source
        for (int i = 0; i < 150 && PalioServletTest.request(PalioServletTest.host + "/palio/html.run?_Instance=copy", null, null)[0].equals("404"); i++) {
            Thread.sleep(200);
        }
        DefaultClient admin = DesignerServiceTest.client("copy", "admin", "admin");
        // Copy gets its own designer user through the palio.admin-users service, since the module
        // opens with the designer login.
        CallCases.query(admin, "palio.admin-users", new Object[]{"palio.admin-users.create", "designer", "Ann", "Smith", "designer", null}).call();
        projectModule(session, "copy");
        // Tab 4 lists the versioner source's versions; its first version has the one full file
        // left after the update was dropped.
        Container source = tab(session[0], 4);
        select(onEdt(() -> find(source, JTree.class, t -> true)), 0);
        select(onEdt(() -> find(source, JTable.class, t -> true)), 1, 0);
        click(onEdt(() -> button(source, "Execute")));
        fillForm("ignore-media", Boolean.TRUE);
        assertEquals("solvitix.portal-files: The portal file completed", executed());
        String page = "/palio/html.run?_PageID=13&_Instance=";
        // Page 13 must give the same body, element 2 of the answer, on sample and on copy after
        // the execution.
        assertEquals(PalioServletTest.request(PalioServletTest.host + page + "sample", null, null)[2],
                PalioServletTest.request(PalioServletTest.host + page + "copy", null, null)[2]);
        // Zero rows in P_MEDIA shows that ignore-media kept the media out of copy.
        assertEquals(0L, ((SQLConnector.QueryResult) CallCases.query(admin, "palio.connectors",
                new Object[]{"palio", "select count(*) from P_MEDIA", 1L, 1}).call()).data.get(0)[0]);
        admin.shutdown();
        close(session[0]);
    }

    /** A global parameter added in its tab, then edited: P_GLOBAL_PARAMS holds the edited value. */
    @Test
    public void globalParameterAddedAndEdited() throws Exception {
        Session[] session = new Session[1];
        projectModule(session, "sample");
        // Tab 2 holds the global parameters.
        Container tab = tab(session[0], 2);
        click(onEdt(() -> button(tab, "Add")));
        fillForm("name", "G1", "value", "v1");
        // The new parameter must be the table's only row before it is edited.
        select(onEdt(() -> find(tab, JTable.class, t -> true)), 1, 0);
        click(onEdt(() -> button(tab, "Edit")));
        fillForm("value", "v2");
        DefaultClient admin = DesignerServiceTest.client("sample", "admin", "admin");
        // The value is polled in the database, since the edit reaches P_GLOBAL_PARAMS only after
        // the posted OK has been handled.
        waitFor("the edited value", () -> "v2".equals(((SQLConnector.QueryResult) CallCases.query(admin, "palio.connectors",
                new Object[]{"palio", "select VALUE from P_GLOBAL_PARAMS where NAME = 'G1'", 1L, 1}).call()).data.get(0)[0]));
        admin.shutdown();
        close(session[0]);
    }
}

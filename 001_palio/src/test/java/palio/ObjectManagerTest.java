/*
 * Tests the Designer's objects module against the test server, using one designer session whose
 * module is opened once in the class setup and shared by every test. Components are found by
 * walking container trees, and private fields of the module are read by reflection. Dialogs that
 * may be modal are opened with invokeLater and then waited for, so the test thread never blocks on
 * them. Effects are checked through the session's palio context and by requesting the server's
 * pages. Teardown closes the session with its windows before the server stops.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static palio.DesignerShellTest.onEdt;
import static palio.DesignerShellTest.openSession;
import static palio.DesignerShellTest.source;
import static palio.DesignerShellTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.application.session.WorkspaceManager;
import palio.services.designer.PalioMetaData;

import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.modules.ObjectManager;
import solvitix.modules.functions.FunctionManager;
import solvitix.project.Session;
import solvitix.tools.search.ObjectsFinder;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.selectors.Selector;

/** The objects module of the Designer against PalioServletTest's server, under a display (xvfb-run). */
public class ObjectManagerTest {
    /**
     * Set in start and used by every test; another session is opened only where a test needs two.
     */
    private static Session session;
    private static ObjectManager module;

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeFalse("a display is needed (xvfb-run)", GraphicsEnvironment.isHeadless());
        PalioServletTest.start();
        DesignerShellTest.installFrameHandler();
        session = openSession(source("designer", "designer"));
        module = onEdt(() -> (ObjectManager) ModuleManager.openModule(session, "OBJECT_MANAGER"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (GraphicsEnvironment.isHeadless()) return;
        onEdt(() -> {
            WorkspaceManager.closeSession(session); // with its windows, whose models would report the stopped server
            return null;
        });
        PalioServletTest.stop();
    }

    /**
     * Returns the first showing window of the type, or null.
     */
    private static <T extends Window> T window(Class<T> type) {
        for (Window window : Window.getWindows())
            if (type.isInstance(window) && window.isShowing()) return type.cast(window);
        return null;
    }

    /** The showing window holding a component of the type. */
    private static Window windowWith(Class<?> type) {
        for (Window window : Window.getWindows())
            if (window.isShowing() && window != MainFrame.getFrame(session) && !find(window, type).isEmpty()) return window;
        return null;
    }

    /**
     * Collects depth-first every component of the type, the root included, through all nested
     * containers.
     */
    private static <T> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents())
                found.addAll(find(child, type));
        return found;
    }

    private static JButton button(Component root, String text) {
        // Returns the first button whose text matches exactly; if none matches, it throws an
        // AssertionError so the test fails with the name.
        for (JButton button : find(root, JButton.class))
            if (text.equals(button.getText())) return button;
        throw new AssertionError("no button " + text);
    }

    /**
     * Reads a private field of the shared module by name; it throws when no such field is
     * declared.
     */
    private static Object field(String name) throws Exception {
        Field field = ObjectManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(module);
    }

    private static OmeaObjectId id(String pool, long key) {
        // The id of the object with this Long key in the named pool of the shared metadata.
        return ((SimplePool) PalioMetaData.getInstance().getPool(pool)).getObjectId(key);
    }

    /** Runs the action later (it may open a modal window) and waits for the file chooser it shows to take the file. */
    private static void withFile(Action action, File file) throws Exception {
        // Run later because the action may show a modal chooser, which would block a call made
        // through invokeAndWait; chooseFile then waits for that chooser.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        chooseFile(file);
    }

    private static void chooseFile(File file) throws Exception {
        waitFor("the file chooser", () -> windowWith(JFileChooser.class) != null);
        onEdt(() -> {
            // Selecting the file and approving it acts as the chooser's confirm button, which
            // closes it with that file.
            JFileChooser chooser = find(windowWith(JFileChooser.class), JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
            return null;
        });
    }

    /** The objects of the palio context whose code is the code. */
    private static List<Object> objectsOfCode(String code) throws Exception {
        List<Object> found = new ArrayList<Object>();
        // Scans every object of the session's palio context and keeps the ids of those whose code
        // attribute equals the code exactly.
        QueryResult result = session.palio().context().select(Queries.all(session.palio().pool("objects")));
        while (result.hasNext()) {
            OmeaObject object = result.next();
            if (code.equals(object.getAttribute("code"))) found.add(object.getId());
        }
        return found;
    }

    private static JTextPane code() throws Exception {
        // The first text pane inside the module's content editor is the code editor.
        return find(module.getContentEditor(), JTextPane.class).get(0);
    }

    /** Shows the code editor's tab, clicks the middle of its view and types the letters there, as a user does. */
    private static void type(String letters) throws Exception {
        // The robot sends real input events, so the code editor's tab is selected first to put its
        // view on screen.
        Robot robot = new Robot();
        onEdt(() -> {
            ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, module.getContentEditor())).setSelectedComponent(module.getContentEditor());
            return null;
        });
        Point at = onEdt(() -> {
            Component view = code().getParent();
            Point middle = view.getLocationOnScreen();
            middle.translate(view.getWidth() / 2, view.getHeight() / 2);
            return middle;
        });
        robot.mouseMove(at.x, at.y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // Robot key codes for letters are the uppercase character codes. With no shift pressed,
        // the text comes out in lowercase, as the check of "typed" expects.
        for (char letter : letters.toUpperCase().toCharArray()) {
            robot.keyPress(letter);
            robot.keyRelease(letter);
        }
        robot.waitForIdle();
    }

    @Test
    public void moduleOpensInEverySession() throws Exception {
        // A second session of the same user opens the module in its own main frame.
        Session other = openSession(source("designer", "designer"));
        try {
            ObjectManager second = onEdt(() -> (ObjectManager) ModuleManager.openModule(other, "OBJECT_MANAGER"));
            assertTrue(onEdt(() -> SwingUtilities.getWindowAncestor(second.getContentEditor()) == MainFrame.getFrame(other)));
        } finally {
            // The second session is closed in finally, so a failed check does not leave it open.
            onEdt(() -> {
                WorkspaceManager.closeSession(other);
                return null;
            });
        }
        // active again, the first session's window still has the module's title and menus
        assertTrue(onEdt(() -> {
            WorkspaceManager.setActiveContext(session);
            // More than four menus in the bar means the module's menus are still added to the main
            // window's four.
            return MainFrame.getFrame(session).getTitle().endsWith(" - " + module.getTitle()) && MainFrame.getFrame(session).getJMenuBar().getComponentCount() > 4;
        }));
    }

    /** The functions read for a session do not keep it. */
    @Test
    public void functionsDoNotKeepTheirSession() throws Exception {
        // The session is never logged in; only its function manager is read.
        Session unused = new Session(source("designer", "designer"));
        FunctionManager.getFunctionManager(unused);
        WeakReference<Session> freed = new WeakReference<Session>(unused);
        // The only strong reference is dropped; the loop then asks for collection up to 100 times,
        // 10 ms apart.
        unused = null;
        for (int i = 0; i < 100 && freed.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(freed.get());
    }

    @Test
    public void createdObjectsCodeIsSavedAndServed() throws Exception {
        Selector types = (Selector) field("objectTypeSelector");
        onEdt(() -> {
            // Selecting type 100 decides which scripts the selector below lists and where new
            // objects go.
            types.setSelectedItem(id("types", 100));
            return null;
        });
        Container pane = (Container) ((Selector) field("scriptSelector")).getPane();
        List<AbstractButton> adds = new ArrayList<AbstractButton>();
        // Among the buttons whose action is named "Add", the last one found is used.
        for (AbstractButton button : find(pane, AbstractButton.class))
            if (button.getAction() != null && "Add".equals(button.getAction().getValue(Action.NAME))) adds.add(button);
        AbstractButton add = adds.get(adds.size() - 1);
        waitFor("the create action", add::isEnabled);
        // The click is queued, because the creation form it opens is waited for as a dialog.
        SwingUtilities.invokeLater(add::doClick);
        waitFor("the creation form", () -> windowWith(JTextField.class) instanceof JDialog);
        onEdt(() -> {
            Window form = windowWith(JTextField.class);
            List<JTextField> fields = find(form, JTextField.class);
            // The code field opens prefilled with the prefix "PALIO.OBJTEST.".
            assertEquals("PALIO.OBJTEST.", fields.get(1).getText());
            fields.get(0).setText("Created");
            fields.get(1).setText("PALIO.OBJTEST.CREATED");
            button(form, "OK").doClick();
            return null;
        });
        waitFor("the created object", () -> objectsOfCode("PALIO.OBJTEST.CREATED").size() == 1);
        assertEquals(id("types", 100), session.palio().context().get((OmeaObjectId) objectsOfCode("PALIO.OBJTEST.CREATED").get(0)).getReference("type"));
        onEdt(() -> {
            ((torn.omea.gui.models.SimpleSetModel) field("visibleObjects")).resetAll(); // the table's refresh
            return null;
        });
        // showItem is retried until the selector really holds the created object.
        waitFor("the created object listed", () -> {
            module.showItem(objectsOfCode("PALIO.OBJTEST.CREATED").get(0));
            return objectsOfCode("PALIO.OBJTEST.CREATED").get(0).equals(((Selector) field("scriptSelector")).getSelectedItem());
        });
        // The code pane turns editable once the selected object's code has loaded.
        waitFor("the created object's code", () -> code().isEditable());
        assertFalse("shown, not modified", onEdt(() -> ((Action) field("action_save")).isEnabled()));

        // its empty code, typed and saved, is what the server runs; its properties stay as they were
        type("typed");
        waitFor("the typed code", () -> "typed".equals(code().getText()));
        assertTrue(onEdt(() -> ((Action) field("action_save")).isEnabled()));
        onEdt(() -> {
            module.save();
            return null;
        });
        // The selected item is the created object's id; its Long key is used below in the $object
        // call sent to page 11.
        OmeaObjectId created = (OmeaObjectId) onEdt(() -> ((Selector) field("scriptSelector")).getSelectedItem());
        assertFalse(onEdt(() -> ((Action) field("action_save")).isEnabled()));
        // page 11 runs the PCML of its parameter src: the created object, called, prints its saved code's output
        String[] run = PalioServletTest.request(PalioServletTest.host + "/palio/html.run?_Instance=sample&_PageID=11",
            "application/x-www-form-urlencoded", "src=" + java.net.URLEncoder.encode("$object(" + ((SimplePool.Id) created).getKey() + ")", "UTF-8"));
        assertTrue(run[2], run[2].contains("typed"));
        assertEquals(Boolean.TRUE, session.palio().context().get(created).getAttribute("compression"));

        onEdt(() -> {
            // Object 100 starts with the code "before". The new code is set and saved in one
            // event, and page 100 must then show "after2", the output of toString(1 + 1).
            module.showItem(id("objects", 100));
            return null;
        });
        waitFor("object 100's code", () -> "before".equals(code().getText()));
        onEdt(() -> {
            code().setText("after$toString(1 + 1)");
            module.saveAll();
            return null;
        });
        String[] page = PalioServletTest.request(PalioServletTest.host + "/palio/html.run?_Instance=sample&_PageID=100", null, null);
        assertEquals("200", page[0]);
        assertTrue(page[2], page[2].contains("after2"));
    }

    @Test
    public void findObjects() throws Exception {
        onEdt(() -> {
            // The find action is a public field of the module, so no reflection is needed for it.
            module.action_findObjects.actionPerformed(null);
            return null;
        });
        waitFor("the finder", () -> window(ObjectsFinder.class) != null);
        onEdt(() -> {
            ObjectsFinder finder = window(ObjectsFinder.class);
            // The text "objtest.ca" must find exactly one object, object 101.
            find(finder, JTextField.class).get(0).setText("objtest.ca");
            button(finder, "Find").doClick();
            JList list = find(finder, JList.class).get(0);
            assertEquals(1, list.getModel().getSize());
            assertEquals(id("objects", 101), list.getModel().getElementAt(0));
            // With the first check box selected, searching for "$object(100)" must also find
            // exactly one object.
            find(finder, javax.swing.JCheckBox.class).get(0).setSelected(true);
            find(finder, JTextField.class).get(0).setText("$object(100)");
            button(finder, "Find").doClick();
            list = find(finder, JList.class).get(0);
            assertEquals(1, list.getModel().getSize());
            finder.close();
            return null;
        });
    }

    @Test
    public void exportedObjectIsImportedAsNewNumberOrOverExisting() throws Exception {
        // A fresh temporary file receives the export and is deleted when the JVM exits.
        File file = Files.createTempFile("objects", ".xml").toFile();
        file.deleteOnExit();
        onEdt(() -> {
            module.showItem(id("objects", 102));
            return null;
        });
        withFile((Action) field("action_exportCurrentObject"), file);
        // Waits for content in the file, since the export finishes only after the chooser has been
        // approved.
        waitFor("the export file", () -> file.length() > 0);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("exported $toString(3)"));

        // Two imports of the same file, choosing radio button 1 and then 0. After the first import
        // there must be two objects with the exported code. After the second the count is still
        // two, so that choice writes over the existing object instead of adding a new one.
        for (int choice = 1; choice >= 0; choice--) {
            // Queued because the import action opens a window that may be modal. The reflection's
            // checked exception is wrapped so it can leave the lambda.
            SwingUtilities.invokeLater(() -> {
                try {
                    ((Action) field("action_importObjects")).actionPerformed(null);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            waitFor("the import window", () -> windowWith(JRadioButton.class) != null);
            final int chosen = choice;
            // The choice and OK run in a later event, so any modal chooser that OK opens does not
            // block this thread; chooseFile then answers that chooser.
            SwingUtilities.invokeLater(() -> {
                Window frame = windowWith(JRadioButton.class);
                find(frame, JRadioButton.class).get(chosen).setSelected(true);
                button(frame, "OK").doClick();
            });
            chooseFile(file);
            waitFor("the import", () -> objectsOfCode("PALIO.OBJTEST.EXPORTED").size() == 2);
        }
        List<Object> imported = objectsOfCode("PALIO.OBJTEST.EXPORTED");
        // Removing the original's id leaves only the imported copy, whose code content must equal
        // the exported one.
        imported.remove(id("objects", 102));
        Object key = ((SimplePool.Id) imported.get(0)).getKey();
        assertEquals("exported $toString(3)", session.palio().context().get(id("object tags", (Long) key)).getAttribute("content"));
    }
}

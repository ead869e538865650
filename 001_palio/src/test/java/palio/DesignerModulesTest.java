/*
 * Drives the Designer's modules end to end: each test opens a session, opens one module through
 * ModuleManager on the event thread, then works its screens by searching the showing components of
 * all windows, clicking buttons and filling forms. It checks the effects outside the GUI: through
 * HTTP requests to the server, fresh logins or queries to the scheduler. Swing state is read and
 * changed only inside onEdt, while the test thread waits with waitFor polls. Actions that may open
 * a modal window are posted with invokeLater, so the test thread stays free to find and answer
 * that window. Each test closes its session at its end.
 */
package palio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static palio.DesignerShellTest.logIn;
import static palio.DesignerShellTest.onEdt;
import static palio.DesignerShellTest.openSession;
import static palio.DesignerShellTest.source;
import static palio.DesignerShellTest.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.application.gui.StandardFormFrame;
import palio.application.session.WorkspaceManager;
import palio.services.designer.PalioMetaData;

import solvitix.main.ModuleManager;
import solvitix.modules.ConnectorsManager;
import solvitix.modules.DesignerUsersManager;
import solvitix.modules.PageManager;
import solvitix.modules.tasks.ViewTaskStateDialog;
import solvitix.project.Session;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.net.CallCases;

/**
 * The Designer's modules against the global designer service of PalioServletTest's server, under a display
 * (xvfb-run), each opened from the main window of an admin/admin session and driven through its screens.
 */
public class DesignerModulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // The whole setup is DesignerShellTest's; this class adds no state of its own, and stop
        // tears it down the same way.
        DesignerShellTest.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        DesignerShellTest.stop();
    }

    private static void close(Session session) throws Exception {
        // The close runs on the event thread like every other Swing change in these tests; the
        // null return only satisfies onEdt, which expects a value.
        onEdt(() -> {
            WorkspaceManager.closeSession(session);
            return null;
        });
    }

    /** The showing components of the type in the showing windows. */
    private static <T> List<T> showing(Class<T> type) throws Exception {
        // Re-enters itself through onEdt when called off the event thread, so callers may use it
        // from either thread and the walk over the component trees never runs beside Swing.
        if (!SwingUtilities.isEventDispatchThread()) return onEdt(() -> showing(type));
        List<T> found = new ArrayList<T>();
        for (Window window : Window.getWindows())
            if (window.isShowing()) collect(window, type, found);
        return found;
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        // Each component is tested for both type and isShowing, so components of hidden tabs or
        // cards inside a showing window are skipped; the recursion still descends into them, but
        // their children fail isShowing too.
        if (type.isInstance(component) && component.isShowing()) found.add(type.cast(component));
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
                collect(child, type, found);
    }

    /** The showing buttons of the text (or of the action of that name). */
    private static List<AbstractButton> buttons(String text) throws Exception {
        List<AbstractButton> found = new ArrayList<AbstractButton>();
        for (AbstractButton button : showing(AbstractButton.class))
            if (text.equals(button.getText()) || button.getAction() != null && text.equals(button.getAction().getValue("Name"))) found.add(button);
        // Failing here rather than returning an empty list makes click report the missing button
        // by its text instead of doing nothing.
        assertFalse("no button " + text, found.isEmpty());
        return found;
    }

    private static void click(String text) throws Exception {
        // Every matching button is clicked, each in its own onEdt call, so this suits actions that
        // return at once; buttons that open a modal window are posted with invokeLater instead.
        for (AbstractButton button : buttons(text))
            onEdt(() -> {
                button.doClick();
                return null;
            });
    }

    /** The visible form frame, opened by the code on the event thread (a modal one blocks there). */
    private static StandardFormFrame formFrame(Runnable opening) throws Exception {
        // Posted rather than run through onEdt, because opening a modal frame does not return
        // until the frame closes; the test thread polls for the frame instead.
        SwingUtilities.invokeLater(opening);
        waitFor("the form frame", () -> visibleFormFrame() != null);
        // The first visible StandardFormFrame in window order wins, so the lookup relies on only
        // one being open at a time.
        return onEdt(DesignerModulesTest::visibleFormFrame);
    }

    private static StandardFormFrame visibleFormFrame() {
        // Answers null while none is visible, which is what formFrame's wait polls on.
        for (Window window : Window.getWindows())
            if (window instanceof StandardFormFrame && window.isVisible()) return (StandardFormFrame) window;
        return null;
    }

    /** Fills the frame's form as the user would and presses its OK. */
    private static void fillAndConfirm(StandardFormFrame frame, Object... fields) throws Exception {
        // fields alternate field id and value, for example ("password", "secret",
        // "password_repeat", "secret") sets two fields. setFieldAsUser lets the form react as it
        // would to typing, which the derived login in the user test relies on; the form must be a
        // StandardForm for the cast.
        onEdt(() -> {
            Form form = frame.getForm();
            for (int i = 0; i < fields.length; i += 2)
                ((torn.gui.form.StandardForm) form).setFieldAsUser(fields[i], fields[i + 1]);
            return null;
        });
        // OK is posted because it may open a modal error window; the wait ends only once the frame
        // is hidden, so a refused form fails here on timeout.
        SwingUtilities.invokeLater(frame::ok);
        waitFor("the frame's end", () -> !frame.isVisible());
    }

    /** The field of a showing form after its label. */
    private static Component field(String label) throws Exception {
        if (!SwingUtilities.isEventDispatchThread()) return onEdt(() -> field(label));
        for (JLabel each : showing(JLabel.class))
            if (label.equals(each.getText())) return each.getParent().getComponent(Arrays.asList(each.getParent().getComponents()).indexOf(each) + 1);
        return null;
    }

    @Test
    public void pageProtectedInTheModuleIsRefusedToAnAnonymousSession() throws Exception {
        String url = PalioServletTest.host + "/palio/html.run?_Instance=sample&_PageID=200";
        // The anonymous request must first be answered with status 200, read from element 0 of the
        // request's answer, so a later 403 comes from the protection.
        assertEquals("200", PalioServletTest.request(url, null, null)[0]);
        Session designer = openSession(source("designer", "designer"));
        PageManager pages = (PageManager) onEdt(() -> ModuleManager.openModule(designer, "PAGE_MANAGER"));
        // The page's id comes from the global "pages" pool keyed by the long 200, the same id as
        // the URL's _PageID.
        OmeaObjectId page = ((SimplePool) PalioMetaData.getInstance().getPool("pages")).getObjectId(200L);
        waitFor("the page in the editor", () -> {
            // showItem is repeated on each poll, since the editor may not show the item until the
            // module's table has loaded; the check passes once the Name field holds "Modules".
            pages.showItem(page);
            return field("Name") instanceof JTextField && "Modules".equals(((JTextField) field("Name")).getText());
        });
        // the table's loading may show the page again: protect it until Save takes it
        waitFor("the protection saved", () -> {
            // Each poll reads the checkbox and Save again and clicks only what still needs it, so
            // a reload that unticks the box is undone. The wait ends when Save is disabled with
            // the box still ticked, taken as the protection saved.
            JCheckBox protect = (JCheckBox) field("Protected");
            if (!protect.isSelected()) protect.doClick();
            AbstractButton save = buttons("Save").get(0);
            if (save.isEnabled()) save.doClick();
            return !save.isEnabled() && protect.isSelected();
        });
        // The refusal is polled, since the server may take a while to apply the saved protection.
        waitFor("the page refused", () -> PalioServletTest.request(url, null, null)[0].equals("403"));

        // privilege VIEW gives access to the page
        List<AbstractButton> adds = buttons("Add");
        // The last Add button shown is the privileges' one; it is posted because it opens an
        // option pane that would block the click.
        SwingUtilities.invokeLater(adds.get(adds.size() - 1)::doClick);
        waitFor("the privileges", () -> !showing(JOptionPane.class).isEmpty());
        List<JComboBox> privileges = new ArrayList<JComboBox>();
        onEdt(() -> {
            // Combos are collected inside the option pane only, so no other combo of the module is
            // picked.
            collect(showing(JOptionPane.class).get(0), JComboBox.class, privileges);
            return null;
        });
        // The single privilege may load after the pane shows, so the count of one is awaited
        // before index 0 is selected.
        waitFor("the privilege VIEW", () -> privileges.get(0).getItemCount() == 1);
        onEdt(() -> {
            privileges.get(0).setSelectedIndex(0);
            return null;
        });
        click("OK");
        // A showing list with exactly one entry marks the page's new privilege.
        waitFor("the page's privilege", () -> showing(JList.class).stream().anyMatch(l -> l.getModel().getSize() == 1));
        close(designer);
    }

    @Test
    public void designerUserCreatedLogsInAndItsPasswordIsSet() throws Exception {
        Session admin = openSession(source("admin", "admin"));
        DesignerUsersManager users = (DesignerUsersManager) onEdt(() -> ModuleManager.openModule(admin, "DS_USERS_MANAGER"));
        // formFrame opens the creation frame through the module's createItem.
        StandardFormFrame creation = formFrame(users::createItem);
        fillAndConfirm(creation, "firstName", "John", "lastName", "Doe", "password", "secret", "password_repeat", "secret");
        // The test never fills the login: the form must have derived it from the first and last
        // names, as the first initial followed by the last name in lower case.
        assertEquals("jdoe", onEdt(() -> creation.getForm().getField("login")));

        // A separate Session logged in with the new credentials proves the user exists on the
        // server, apart from the module's own session.
        Session created = new Session(source("jdoe", "secret"));
        logIn(created);
        assertTrue(created.isConnected());
        assertEquals("John Doe", created.getUserName());
        onEdt(() -> {
            created.closeSession();
            return null;
        });

        // the new user, chosen in the table, gets another password
        click("Refresh");
        // The table lists the new user only after Refresh, and userRow answers -1 until its row
        // arrives.
        waitFor("the new user", () -> userRow() >= 0);
        onEdt(() -> {
            showing(JTable.class).get(0).setRowSelectionInterval(userRow(), userRow());
            return null;
        });
        // changePassword acts on the table's selected row, hence the selection just before.
        fillAndConfirm(formFrame(users::changePassword), "password", "other", "password_repeat", "other");
        Session changed = new Session(source("jdoe", "other"));
        logIn(changed);
        assertTrue(changed.isConnected());
        onEdt(() -> {
            changed.closeSession();
            return null;
        });

        // a role, its name typed in the list's field
        List<AbstractButton> adds = buttons("Add");
        // With two Add buttons showing, index 1 is the roles' one.
        StandardFormFrame role = formFrame(adds.get(1)::doClick); // the roles' (after the users')
        onEdt(() -> {
            // The role's name combo is the only editable one showing; its text goes through the
            // combo's editor component, as typing would, rather than through a selection.
            JComboBox name = showing(JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get();
            ((JTextField) name.getEditor().getEditorComponent()).setText("pages");
            return null;
        });
        // fillAndConfirm is not used here: the value is typed into the combo instead of set as a
        // form field. The test waits on the role list rather than on the frame closing.
        SwingUtilities.invokeLater(role::ok);
        waitFor("the role", () -> showing(JList.class).stream().anyMatch(l -> l.getModel().getSize() == 1));
        close(admin);
    }

    /** The row of jdoe in the designer users' table. */
    private static int userRow() throws Exception {
        // The first showing table is taken as the users' table, with logins in column 0; -1 means
        // the user is not listed yet.
        JTable users = showing(JTable.class).get(0);
        for (int row = 0; row < users.getRowCount(); row++)
            if ("jdoe".equals(users.getValueAt(row, 0))) return row;
        return -1;
    }

    @Test
    public void sqlQueryOfAConnector() throws Exception {
        Session admin = openSession(source("admin", "admin"));
        ConnectorsManager connectors = (ConnectorsManager) onEdt(() -> ModuleManager.openModule(admin, "CONNECTORS_MANAGER"));
        onEdt(() -> {
            // showPopup opens the connectors' chooser, which is then found by the ConnectorInfo
            // elements of its list; the lookup is polled because the popup may show later.
            connectors.showPopup();
            return null;
        });
        waitFor("the connectors' popup", () -> connectorList() != null);
        JList list = connectorList();
        onEdt(() -> {
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (((ConnectorsManager.ConnectorInfo) list.getModel().getElementAt(i)).getName().equals("palio")) list.setSelectedIndex(i);
            // Selects the connector named "palio", then sends Enter straight to the list with
            // dispatchEvent, without relying on focus, to confirm the choice.
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        // A single tab titled after the connector marks its console as open.
        waitFor("the console", () -> showing(JTabbedPane.class).stream().anyMatch(t -> t.getTabCount() == 1 && t.getTitleAt(0).equals("palio")));
        JEditorPane editor = showing(JEditorPane.class).get(0);
        onEdt(() -> {
            editor.setText("select ID, NAME from P_TASKS order by ID");
            return null;
        });
        click("Execute query");
        waitFor("the rows", () -> showing(JTable.class).get(0).getRowCount() > 0);
        JTable table = showing(JTable.class).get(0);
        assertEquals("ID NAME", onEdt(() -> table.getColumnName(0) + ' ' + table.getColumnName(1)));
        // The rows come ordered by ID: the first has id 1 and the last id 200, both read back as
        // Long values. There are four rows in all.
        assertEquals(Arrays.asList(1L, "Every 300 ms", 200L, "Modules sleep"), onEdt(() -> Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, 1),
                table.getValueAt(table.getRowCount() - 1, 0), table.getValueAt(table.getRowCount() - 1, 1))));
        assertEquals(4, table.getRowCount());

        // a wrong query: the database's own message
        onEdt(() -> {
            editor.setText("select NOPE from NO_SUCH_TABLE");
            return null;
        });
        click("Execute query");
        // A failing query opens an option pane with the database's own message, which must name
        // the missing table; OK then dismisses it.
        waitFor("the error", () -> !showing(JOptionPane.class).isEmpty());
        String message = onEdt(() -> String.valueOf(showing(JOptionPane.class).get(0).getMessage()));
        assertTrue(message, message.contains("object not found: NO_SUCH_TABLE"));
        click("OK");
        close(admin);
    }

    private static JList connectorList() throws Exception {
        for (JList list : showing(JList.class))
            if (list.getModel().getSize() > 0 && list.getModel().getElementAt(0) instanceof ConnectorsManager.ConnectorInfo) return list;
        return null;
    }

    @Test
    public void taskStateViewedAndTaskStopped() throws Exception {
        Session admin = openSession(source("admin", "admin"));
        // Polls the scheduler up to 100 times at 100 ms, about 10 s, until both task 3 and task
        // 200 report a state; a null state means the task is not running yet.
        for (int i = 0; i < 100 && (query(admin, "GET_STATE", 3L) == null || query(admin, "GET_STATE", 200L) == null); i++)
            Thread.sleep(100); // the scheduler looks at P_TASKS every second
        onEdt(() -> ModuleManager.openModule(admin, "TASKS_MANAGER"));
        // Two entries in a showing list mark the groups as loaded: the default group first, then
        // one named group.
        waitFor("the group", () -> showing(JList.class).stream().anyMatch(l -> l.getModel().getSize() == 2));
        JList groups = showing(JList.class).get(0);
        JTable tasks = showing(JTable.class).get(0);

        // the default group lists the tasks of no group: long task 3's state
        onEdt(() -> {
            groups.setSelectedIndex(0);
            return null;
        });
        // The default group must show exactly the three tasks that belong to no group.
        waitFor("the tasks of no group", () -> tasks.getRowCount() == 3);
        onEdt(() -> {
            for (int row = 0; row < tasks.getRowCount(); row++)
                if ("Long".equals(tasks.getValueAt(row, 1))) tasks.setRowSelectionInterval(row, row);
            return null;
        });
        click("View state");
        waitFor("the state", () -> !showing(ViewTaskStateDialog.class).isEmpty());
        ViewTaskStateDialog dialog = showing(ViewTaskStateDialog.class).get(0);
        List<JLabel> labels = new ArrayList<JLabel>();
        List<JTextArea> stack = new ArrayList<JTextArea>();
        onEdt(() -> {
            collect(dialog, JLabel.class, labels);
            collect(dialog, JTextArea.class, stack);
            return null;
        });
        // The dialog's first label shows the thread's state, and its text area the stack, which
        // for a sleeping task runs through Thread.sleep.
        assertEquals("TIMED_WAITING", labels.get(0).getText());
        assertTrue(stack.get(0).getText(), stack.get(0).getText().contains("java.lang.Thread.sleep"));
        onEdt(() -> {
            dialog.dispose();
            groups.setSelectedIndex(1); // after the default group
            return null;
        });
        // The second group holds only task 200, so its single row is the one stopped.
        waitFor("the task", () -> tasks.getRowCount() == 1);
        onEdt(() -> {
            tasks.setRowSelectionInterval(0, 0);
            return null;
        });
        click("Stop task");
        // After Stop task the scheduler is polled up to 50 times at 100 ms until it gives no state
        // for task 200.
        for (int i = 0; i < 50 && query(admin, "GET_STATE", 200L) != null; i++)
            Thread.sleep(100);
        assertEquals(null, query(admin, "GET_STATE", 200L));
        close(admin);
    }

    private static Object query(Session session, String operation, long task) throws Exception {
        // Queries the "palio.scheduler" service over the session's own connection with the
        // operation name and the task id; call returns the answer, which is null for a task with
        // no state.
        return CallCases.query(session.getConnection(), "palio.scheduler", new Object[]{operation, task}).call();
    }
}

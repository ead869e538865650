/*
 * Sends the user to one item inside an editor module. showItem opens the named module through
 * ModuleManager and, when it is Navigable, asks it to show the item on a later turn of the Swing
 * event queue. The id overload picks the module from the pool id of an OmeaObjectId. hyperlink
 * binds a form label to a field's value. createJumpToMenu builds three Ctrl-key actions that read
 * a number from a dialog, turn it into an id of the objects, media or pages pool, and hand it to
 * showItem.
 */
package solvitix.main;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Navigable;
import palio.services.designer.PalioMetaData;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.NumericField;
import torn.gui.form.StandardForm;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.util.Property;
import torn.util.ResourceManager;

public class Navigation {

    /**
     * The module is opened before the check. Any result that is not Navigable, null included since
     * instanceof fails on null, ends in IllegalArgumentException and nothing is shown.
     */
    public static void showItem(final Session session, String moduleName, final Object item) {
        final Object module = ModuleManager.openModule(session, moduleName);
        if (!(module instanceof Navigable))
            throw new IllegalArgumentException("Module not navigable : " + moduleName);

        // The Navigable call is queued with invokeLater, so it runs on the event thread after
        // events already waiting there, not inside this method.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ((Navigable)module).showItem(item);
            }
        });
    }


    /**
     * Each pool name is tested on its own, and an id whose pool matches none of the five names is
     * dropped without error. For example, pool "media" goes to OBJECT_MANAGER, the same as
     * "objects".
     */
    public static void showItem(Session session, OmeaObjectId id) {
        String pool = id.getPool().getId();

        if (pool.equals("pages"))
            showItem(session, "PAGE_MANAGER", id);

        if (pool.equals("tasks"))
            showItem(session, "TASKS_MANAGER", id);

        if (pool.equals("objects") || pool.equals("media"))
            showItem(session, "OBJECT_MANAGER", id);

        if (pool.equals("roles"))
            showItem(session, "ROLES_MANAGER", id);

        if (pool.equals("privs"))
            showItem(session, "PRIVILEDGES_MANAGER", id);
    }


    // GUI helper

    public static void hyperlink(final StandardForm form, final Session session, final String moduleName, final Object fieldId) {
        // The field is read when the label is clicked, not when the hyperlink is built, so later
        // edits to the form are followed.
        form.createLabelAsHyperlink(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object argument = form.getField(fieldId);
                showItem(session, moduleName, argument);
            }
        });
    }


    // Navigation menu

    public static JMenu createJumpToMenu(final Session session) {
        Action jumpToObject = new ExtendedAction(Language.getText("navigation.jumpToObject"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/objects.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK))) {

            public void actionPerformed(ActionEvent e) {
                // The dialog result is cast to Long because createLongInput backs it with a Long
                // NumericField.
                Long number = (Long) InputDialog.getUserInput(MainFrame.getFrame(session),
                    Language.getText("navigation.jumpToObject"), createLongInput());

                // A null result leaves the current view as it is.
                if (number != null)
                    showItem(session, "OBJECT_MANAGER",
                        ((SimplePool)PalioMetaData.getInstance().getPool("objects")).getObjectId(number));
            }

        };

        Action jumpToMedia = new ExtendedAction(Language.getText("navigation.jumpToMedia"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/picture.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK))) {

            public void actionPerformed(ActionEvent e) {
                Long number = (Long) InputDialog.getUserInput(MainFrame.getFrame(session),
                    Language.getText("navigation.jumpToMedia"), createLongInput());

                if (number != null)
                    showItem(session, "OBJECT_MANAGER",
                        ((SimplePool)PalioMetaData.getInstance().getPool("media")).getObjectId(number));
            }

        };

        Action jumpToPage = new ExtendedAction(Language.getText("navigation.jumpToPage"),
                new Property("MenuItemIcon", ResourceManager.getIcon("cool/page.gif")),
                new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK))) {

            public void actionPerformed(ActionEvent e) {
                Long number = (Long) InputDialog.getUserInput(MainFrame.getFrame(session),
                    Language.getText("navigation.jumpToPage"), createLongInput());

                if (number != null)
                    showItem(session, "PAGE_MANAGER",
                        ((SimplePool)PalioMetaData.getInstance().getPool("pages")).getObjectId(number));
            }

        };

        // The order of this array is the order of the menu items.
        return GUIUtils.createMenu(Language.getText("navigation.jumpTo"),
            new Object[] { jumpToObject, jumpToMedia, jumpToPage });
    }


    /**
     * Wraps a Long NumericField as an InputElement, so the dialog can place its component, focus
     * it and read its value.
     */
    private static InputElement createLongInput() {
        InputElement numericInput = new InputElement() {

            final NumericField field = new NumericField(Long.class, 1);

            public Object getValue() {
                return field.getValue(false);
            }

            public void setValue(Object value) {
                field.setValue((Number) value);
            }

            public Component getComponent() {
                return field;
            }

            public void focus() {
                field.requestFocus();
            }

        };

        // Clearing the value makes the dialog open with no number filled in.
        numericInput.setValue(null);
        return numericInput;
    }

}

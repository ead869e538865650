/*
 * Static helpers for the designer GUI that open pooled SelectionFrame windows from choice buttons,
 * form choice fields and table cell editors. Windows are pooled per OmeaEnvironment: getPoolName
 * gives each environment a unique "context#N:" prefix on first use and registers four window pools
 * under it (types, pages, objects, mime types), so the id passed to these helpers must be one of
 * those suffixes. A static workspace listener unregisters an environment's pools when its session
 * is removed. MIMETypeSelectionFrame is the frame used for the mime-types pool, where the user
 * adds and edits name/value objects.
 */
package solvitix.util;

import java.awt.Component;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.ListModel;
import javax.swing.table.TableCellEditor;

import solvitix.main.Navigation;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.select.EditableListSelectionFrame;
import solvitix.select.PalioTypeSelectionFrame;

import palio.application.gui.FormUtils;
import palio.application.gui.SelectionFrame;
import palio.application.session.CommonsSession;
import palio.application.session.OmeaEnvironment;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.delegate.Getter;
import torn.delegate.SelectionDelegate;
import torn.dynamic.Dynamic;
import torn.gui.GUIUtils;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupHandler;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.gui.input.InputElements;
import torn.gui.input.InputValidator;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;

public class Shared {
    /**
     * Creates and returns component containing choice button.
     */
    public static Component createChoiceButton(
            final OmeaEnvironment context, Object id, Form form, Object fieldId) {

        // Adapts a form field to the selection frame: a selection is written into the field as a
        // user edit, and the current field value is read back so the frame can preselect it.
        class Handler implements SelectionDelegate, Getter {
            public void objectSelected(Object object) {
                form.setFieldAsUser(fieldId, object);
            }

            public Object get() {
                return form.getField(fieldId);
            }
        }
        Handler handler = new Handler();

        return createChoiceButton(context, id, handler, handler);
    }

    /**
     * Creates and returns component containing choice button.
     */
    public static Component createChoiceButton(
            final OmeaEnvironment context, Object id,
            final SelectionDelegate selectionDelegate, final Getter selectedElementGetter) {
        // Request focus is disabled so that clicking the button does not take focus away from the
        // form field next to it.
        final JButton choiceButton = new JButton("  ...  ");
        choiceButton.setRequestFocusEnabled(false);
        // Each time a pooled frame is shown it is set up again: this button's delegate and current
        // value, the button's frame as parent, and centred on the button, because the same frame
        // may have been used by another button before.
        WindowPopupProxy proxy = WindowPopupManager.poolWindows(
                getPoolName(context, id), new WindowPopupHandler() {
                    public void prepareWindow(Window window) {
                        SelectionFrame frame = (SelectionFrame) window;
                        frame.setSelectionDelegate(selectionDelegate);
                        frame.setSelectedObject(selectedElementGetter.get());
                        frame.setParentFrameFromComponent(choiceButton);
                        GUIUtils.centerOn(frame, choiceButton);
                    }
                });
        // Each click calls the proxy's popupWindow, which shows a frame from the pool named by
        // getPoolName.
        choiceButton.addActionListener(new GenericActionListener(proxy, "popupWindow"));
        return choiceButton;
    }

    /**
     * Adds a choice field to given form.
     */
    public static void addChoiceField(
            PalioEnvironment context, StandardForm form, String fieldId,
            String description, String containerId, boolean notNull) {
        // Object and page fields also get a hyperlink to the object manager; other containers get
        // only the choice list.
        if ("objects".equals(containerId) || "pages".equals(containerId)) {
            Navigation.hyperlink(form, (Session) context.getSession(), "OBJECT_MANAGER", fieldId);
        }
        OmeaObjectSetModel model = context.all(containerId);
        OmeaPool pool = context.pool(containerId);
        OmeaToObjectFunctionConverter converter = new OmeaToObjectFunctionConverter(model, context.context());
        OmeaContentModel content = context.createDefaultContent((ObjectSetModel) model);

        SetBasedListModel list;
        // Types are listed by the "title" slot of their content; other pools by "code" when the
        // pool has that attribute, else by "name", all in ascending order.
        if (pool.getId().equals("types")) {
            list = new SetBasedListModel((ObjectSetModel) model,
                    content.extractSlot("title"),
                    Comparators.default_ascending);
        } else {
            list = new SetBasedListModel((ObjectSetModel) model,
                    converter.convert(
                            OmeaFunctions.attribute(pool, pool.isAttribute("code") ? "code" : "name")),
                    Comparators.default_ascending);
        }
        ListModel listModel = SwingModels.createList((ObjectListModel) list, content);

        // The choice button uses containerId as its pool id, so containerId must be one of the
        // four pool suffixes registered in registerWindowPools.
        FormUtils.addChoiceField(form, fieldId, description, notNull,
                listModel, createChoiceButton(context, containerId, form, fieldId));
        // The renderer uses the same content model as the list, so the field shows items as they
        // appear in the list.
        form.setRendererForField(fieldId, SwingModels.createListRenderer(new ObjectContentModel[]{(ObjectContentModel) content}));
    }

    /**
     * Returns {@link TableCellEditor} for selection frames with given context.
     */
    public static TableCellEditor createPopupCellEditor(
            OmeaEnvironment context, Object id) {
        // The pool has no handler, so frames are shown without a delegate, preselection or parent
        // set by this method.
        return new SelectionFramePopupCellEditor(
                WindowPopupManager.poolWindows(getPoolName(context, id), null));
    }

    /**
     * Like the choice button's proxy, but with the parent given by the caller and no preselected
     * object.
     */
    public static WindowPopupProxy getSelectionFramePopupProxy(
            OmeaEnvironment context, Object id,
            final Component parent, final SelectionDelegate selectionDelegate) {
        return WindowPopupManager.poolWindows(
                getPoolName(context, id), new WindowPopupHandler() {
                    public void prepareWindow(Window window) {
                        SelectionFrame frame = (SelectionFrame) window;
                        frame.setSelectionDelegate(selectionDelegate);
                        frame.setParentFrameFromComponent(parent);
                        GUIUtils.centerOn(frame, parent);
                    }
                });
    }

    /**
     * Selection frame for displaying and manipulating MIME types.
     */
    public static class MIMETypeSelectionFrame extends EditableListSelectionFrame {
        /**
         * Creates selection frame for given context and object type.
         *
         * @param context  context for which this frame is created.
         * @param itemType type for which this frame is created.
         */
        public MIMETypeSelectionFrame(OmeaEnvironment context, String itemType) {
            super(context, itemType, Language.getText("mime-type.select"));
        }

        /**
         * Name and value are both required text fields; the name field gets focus first.
         */
        private Form createMIMETypeEditForm() {
            StandardForm form = new StandardForm();
            form.addStringField("name", CommonsLanguage.getText("generics.name"), 8);
            form.addStringField("value", Language.getText("mime-type.value"), 8);
            form.setDefaultField("name");
            return form;
        }

        /**
         * Keeps the dialog open, with an error message, while either field is empty.
         */
        private InputValidator createValidator(final Form form) {
            return new InputValidator() {
                public boolean validate(InputElement element) {
                    if (form.getField("name") == null || form.getField("value") == null) {
                        Messages.showErrorMessage(Language.getText("mime-type.fill-both-fields"));
                        return false;
                    }
                    return true;
                }
            };
        }

        @Override
        protected OmeaObjectId createNewItem() throws OmeaException {
            Form form = createMIMETypeEditForm();
            if (InputDialog.getUserInput(this, Language.getText("mime-type.new"),
                    InputElements.createFormInput(form), createValidator(form)) == null) {
                return null;
            }
            OmeaObject mime = context.sharedLocalContext().newTransitoryObject(
                    Queries.all(context.pool("mime types")));
            mime.makePermanent();
            mime.setAttribute("name", form.getField("name"));
            mime.setAttribute("value", form.getField("value"));
            return mime.getId();
        }

        @Override
        protected OmeaObjectId editItem(OmeaObjectId id) throws OmeaException {
            Form form = createMIMETypeEditForm();
            OmeaObject item = context.context().get(id);
            form.setField("name", item.getAttribute("name"));
            form.setField("value", item.getAttribute("value"));
            if (InputDialog.getUserInput(this, Language.getText("mime-type.edit"),
                    InputElements.createFormInput(form), createValidator(form)) == null) {
                return null;
            }
            item = context.sharedLocalContext().getEditable(id);
            item.setAttribute("name", form.getField("name"));
            item.setAttribute("value", form.getField("value"));
            return item.getId();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // managing pools of selection frames
    /////////////////////////////////////////////////////////////////////////////

    private static final HashMap poolCache = new HashMap();

    static {
        // Registered once when the class loads; only session removal matters here, and it drops
        // the removed session's window pools along with its cache entry.
        WorkspaceManager.addWorkspaceListener(
                new WorkspaceListener() {
                    public void sessionAdded(CommonsSession context) {
                    }

                    public void sessionRemoved(CommonsSession context) {
                        // Looks up by the removed CommonsSession object, so the pools are dropped
                        // only when that same object was used as the key in getPoolName.
                        String name = (String) poolCache.get(context);
                        if (name != null) {
                            unregisterWindowPools(name);
                            poolCache.remove(context);
                        }
                    }

                    public void activeSessionChanged(
                            CommonsSession oldContext, CommonsSession newContext) {
                    }
                });
    }

    /**
     * Only ever increases, so a prefix is never reused even after its pools are unregistered.
     */
    private static int contextCounter = 0;

    /**
     * Example: the first environment asking for "pages" gets "context#0:pages" and registers its
     * four pools; a second environment gets prefix "context#1:".
     */
    private static String getPoolName(OmeaEnvironment context, Object id) {
        String name = (String) poolCache.get(context);
        if (name == null) {
            name = "context#" + (contextCounter++) + ':';
            poolCache.put(context, name);
            registerWindowPools(context, name);
        }
        return name + id;
    }

    /**
     * Each factory creates frames with the given constructor arguments, so every frame belongs to
     * this environment; the pages and objects pools share the same frame class with different item
     * types.
     */
    private static void registerWindowPools(OmeaEnvironment context, String name) {
        WindowPopupManager.registerWindowPool(name + "types",
                Dynamic.factory(PalioTypeSelectionFrame.class, new Object[]{context}));
        WindowPopupManager.registerWindowPool(name + "pages",
                Dynamic.factory(CategorizedSelectionFrame.class, new Object[]{context, "pages"}));
        WindowPopupManager.registerWindowPool(name + "objects",
                Dynamic.factory(CategorizedSelectionFrame.class, new Object[]{context, "objects"}));
        WindowPopupManager.registerWindowPool(name + "mime types",
                Dynamic.factory(MIMETypeSelectionFrame.class, new Object[]{context, "mime types"}));
    }

    /**
     * Removes the same four names that registerWindowPools added for this prefix.
     */
    private static void unregisterWindowPools(String name) {
        WindowPopupManager.unregisterWindowPool(name + "types");
        WindowPopupManager.unregisterWindowPool(name + "pages");
        WindowPopupManager.unregisterWindowPool(name + "objects");
        WindowPopupManager.unregisterWindowPool(name + "mime types");
    }
}

/*
 * Builds the Swing views and editor for the "types" objects of a Palio session. Content models map
 * each type id to icon, title, info, hint and parent slots. Tree and list models cover all types.
 * A tree selector offers create, edit, delete and refresh actions, and a form edits one type. The
 * shared models are built on first use and cached in fields, so the tree, the list, the selector
 * and the form's parent choice field reuse the same instances. A second selector shows types in a
 * tree linked to a user selector. It marks the types assigned to the chosen user and adds or
 * removes user-type pairs in background transactions.
 */
package solvitix.types;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;

import solvitix.gui.GenericComponents;
import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.PalioType;
import solvitix.util.Shared;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.services.designer.PalioMetaData;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.ExtendedAction;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.functions.PathFunction;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.AffinityFeature;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.utils.JavaUtils;
import torn.util.Property;
import torn.util.ResourceManager;

public class Types extends PalioType {

  /**
   * Name of the object pool shown here; the selectors pass it to session.palio().all(type()) to
   * get every type.
   */
  public String type() {
    return "types";
  }

  public Types(Session session) {
    super(session);
  }

  // **************************************** MODELS ****************************************

  /** Create the content model for representing element in a list */
  private ObjectContentModel<OmeaObjectId> createContentForList() {
    // Unlike the tree content, title and info here come from a PathFunction that starts at the
    // object and goes through its "parent" reference before reading the "name" or "code"
    // attribute.
    DefaultContentModel<OmeaObjectId> content = new DefaultContentModel(space());
    OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
    OmeaIdFunction source = OmeaFunctions.self(pool());
    Reference parent = OmeaFunctions.reference("parent", source);

    content.add("icon", PalioEnvironment.icon_folder);
    content.add("title", builder.convert(new PathFunction(source, parent, OmeaFunctions.attribute("name", source))));
    content.add("info", builder.convert(new PathFunction(source, parent, OmeaFunctions.attribute("code", source))));
    final ObjectFunctionModel<OmeaObjectId, Object> description = builder.attribute("description");
    // Hint combines the pool key with the description. For key 7 and description "Root" it yields
    // "ID: 7. Root", and with an empty description just "ID: 7". The cast assumes every object in
    // this space is a SimplePool.Id.
    content.add("hint", new StaticFunction(space(), Spaces.string()) {
      public Object getResult(Object object) throws ResultUnavailableException {
        String _description = (String) description.getResult((OmeaObjectId) object);
        Object key = ((SimplePool.Id) object).getKey();
        return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
      }
    });
    return (ObjectContentModel<OmeaObjectId>) content;
  }

  /** Lazily initialized list content model */
  private ObjectContentModel<OmeaObjectId> contentForList = null;

  /** Get list content model */
  public ObjectContentModel<OmeaObjectId> contentForList() {
    // Built on the first call and reused afterwards, so every caller shares one instance.
    if (contentForList == null) contentForList = createContentForList();
    return contentForList;
  }

  /** Create the content model using for representing types in tree */
  private DefaultContentModel<OmeaObjectId> createContentForTree() {
    DefaultContentModel<OmeaObjectId> content = new DefaultContentModel(space());
    OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());

    content.add("icon", PalioEnvironment.icon_folder);
    // Title and info read the type's own "name" and "code" attributes directly.
    content.add("title", builder.attribute("name"));
    content.add("info", builder.attribute("code"));
    final ObjectFunctionModel<OmeaObjectId, Object> description = builder.attribute("description");
    content.add("hint", new StaticFunction(space(), Spaces.string()) {
      public Object getResult(Object object) throws ResultUnavailableException {
        String _description = (String) description.getResult((OmeaObjectId) object);
        Object key = ((SimplePool.Id) object).getKey();
        return JavaUtils.isEmpty(_description) ? "ID: " + key : "ID: " + key + ". " + _description;
      }
    });
    // The "parent" slot is what the tree models extract to place each type under its parent.
    content.add("parent", builder.reference("parent"));
    return content;
  }

  /** Lazily initialized tree content model */
  private ObjectContentModel<OmeaObjectId> contentForTree = null;

  /** Get tree content model */
  public ObjectContentModel<OmeaObjectId> contentForTree() {
    // Cached like contentForList. createSelectorForDesignerUsers builds its own copy instead,
    // because it replaces the icon slot.
    if (contentForTree == null) contentForTree = createContentForTree();
    return contentForTree;
  }

  /** Lazily initialized tree model */
  private ObjectTreeModel treeModel = null;

  /** Get the tree model for types */
  public ObjectTreeModel treeModel() {
    if (treeModel == null) {
      OmeaObjectSetModel items = session.palio().all("types");
      ObjectContentModel<OmeaObjectId> content = contentForTree();
      // Tree nodes are arranged by the "parent" slot, and siblings are sorted by their "title"
      // value with the comparable comparator.
      treeModel = new SetBasedTreeModel(items, content.extractSlot("parent"), content.extractSlot("title"), Comparators.comparable);
    }
    return treeModel;
  }

  /** Lazily initialized list model */
  private ObjectListModel listModel = null;

  /** Get the list model */
  public ObjectListModel listModel() {
    if (listModel == null) {
      OmeaObjectSetModel items = session.palio().all("types");
      // Sorting uses the tree content's title (the plain "name" attribute), while the list items
      // are rendered with contentForList in addChoiceField.
      ObjectContentModel<OmeaObjectId> content = contentForTree();
      listModel = new SetBasedListModel(items, content.extractSlot("title"), Comparators.default_ascending);
    }
    return listModel;
  }

  /** Create selector panel for types */
  public Selector createSelector() {
    OmeaObjectSetModel items = session.palio().all(type());
    ObjectTreeModel tree = treeModel();
    ObjectContentModel<OmeaObjectId> content = contentForTree();

    CommonTree jTree = new CommonTree(tree, content);
    jTree.setShowsRootHandles(true);
    jTree.setRootVisible(false);

    // Auto-expansion is on unless the "auto-expand-category-trees-enabled" preference is set to
    // false.
    if (GenericComponents.facilitiesPreferences.getBoolean("auto-expand-category-trees-enabled", true)) GenericComponents.expandAllAfterFirstExposition(jTree, items);

    jTree.setCellRenderer(session.palio().treeCellRenderer());
    // The content and tree transfer models are merged, so the border and the transfer error
    // display both see transfers from either source.
    ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { content, tree });

    TreeSelector selector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), allTransfers), tree, items);
    Messages.showTransferErrors(selector.getPane(), allTransfers);
    selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler(session, selector));

    DefaultActionLocale locale = new DefaultActionLocale("types");
    // The form factory calls createTypeForm by its name through MethodInvocation, so renaming that
    // method would break the create and edit actions.
    Factory         formFactory     = Dynamic.factory(new MethodInvocation(this, "createTypeForm"));
    Action          action_delete   = ActionBuilder.action_delete_selected(selector, session.palio(), locale);
    Action          action_create   = ActionBuilder.action_create_form(selector, "types", session.palio(), formFactory, locale);
    Action          action_edit     = ActionBuilder.action_edit_form(selector, "types", session.palio(), formFactory, locale);

    // The top menu holds create, delete and edit in that order, plus a refresh action that reloads
    // the set of all types.
    return MenuFactory.appendSmallTopMenu(selector, Language.getText("types.title"), new Object[] { action_create, action_delete, action_edit }, new Object[] { ActionBuilder.defaultRefreshAction(items) });
  }

  // **************************************** TYPE FORM ****************************************

  /** Create form for type editor */
  public Form createTypeForm() {
    StandardForm form = new StandardForm();
    form.addBevelSeparator();
    // name and code are single-line fields. description is a six-row text area.
    form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
    form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
    form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);
    form.addBevelSeparator();
    // Passes notNull as false, so the parent may be left empty and a type can sit at the top
    // level.
    addChoiceField(form, "parent", Language.getText("types.parentType"), false);
    form.addBevelSeparator();
    form.getPane().setBorder(new EmptyBorder(0,4,0,4));
    // code and name are required. The limits are name up to 100 characters, code up to 256 and
    // description up to 1000.
    form.addFieldValidator("code", FieldValidators.notNull());
    form.addFieldValidator("name", FieldValidators.notNull());
    form.addFieldValidator("name", FieldValidators.maxChars(100));
    form.addFieldValidator("code", FieldValidators.maxChars(256));
    form.addFieldValidator("description", FieldValidators.maxChars(1000));
    return form;
  }

  /** Add the field allowing to select parent type */
  public void addChoiceField(StandardForm form, String fieldId, String description, boolean notNull) {
    // Choices come from the sorted list of all types and are displayed through the list content
    // (icon, path-based title, info, hint).
    ListModel listModel = SwingModels.createList(listModel(), contentForList());
    FormUtils.addChoiceField(form, fieldId, description, notNull, listModel, Shared.createChoiceButton(session.palio(), "types", form, fieldId));
    // Uses the session's list renderer so that choice entries look like other Palio lists.
    form.setRendererForField(fieldId, session.palio().listCellRenderer());
  }

  // **************************************** USER-TYPES SELECTION ****************************************

  /** Create selector panel for relations between design users and their eligible types */
  public Selector createSelectorForDesignerUsers(final Selector userSelector) {
    OmeaObjectSetModel items = session.palio().all(type());
    // A fresh content model is created here because its "icon" slot is overwritten below. Changing
    // the cached contentForTree would also change the icons of the main type selector.
    final DefaultContentModel<OmeaObjectId> content = createContentForTree();

    // The pair set starts with a query that matches nothing, so no type is marked until a user is
    // selected.
    final SimpleSetModel pairs = new SimpleSetModel(context(),
      Queries.none(PalioMetaData.designerUsersTypes()));
    // The set of types reached through the "type" reference of the currently filtered user-type
    // pairs.
    final OmeaObjectSetModel accessedTypes = new AccessedSetModel2(pairs, "type");

    // Add the listener that will set the filter of the 'pairs' set when the selection in the
    // userSelector changes
    userSelector.addObjectSelectionListener(new SelectedObjectListener() {
      public void selectedObjectChanged(Object previous, Object next) {
        OmeaObjectId id = (OmeaObjectId)next;
        // Selecting a user restricts the pairs to those whose "user" reference is that user.
        // Clearing the selection empties the pairs, so no type is marked.
        if (id != null) pairs.setFilter(Queries.refAccess(pairs.getPool(), "user", id));
        else pairs.setEmptyFilter();
      }
    });

    // Types in accessedTypes get the teal folder icon and all other types get the plain folder, so
    // the tree shows which types the selected user has.
    content.add("icon", new ChoiceFunction(
          new AffinityFeature(accessedTypes),
          PalioEnvironment.icon_folder_teal,
          PalioEnvironment.icon_folder));

    ObjectTreeModel tree = new SetBasedTreeModel(items, content.extractSlot("parent"),
      content.extractSlot("title"), Comparators.comparable);

    // Create the type selector
    CommonTree jTree = new CommonTree(tree, content);
    jTree.setShowsRootHandles(true);
    jTree.setRootVisible(false);
    // Renders with this content model rather than the session's tree renderer, so the replaced
    // icon slot is what the user sees.
    jTree.setCellRenderer(SwingModels.createTreeRenderer(content));

    ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { content, tree });

    final TreeSelector typeSelector = new TreeSelector(jTree, new ObjectTransferBorder(new JScrollPane(jTree), allTransfers), tree, items);
    Messages.showTransferErrors(typeSelector.getPane(), allTransfers);

    Action action_create = new ExtendedAction(
      Language.getText("designer-users-types.add"),
      new Property("ShortDescription", Language.getText("designer-users-types.add-description")),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/folder-teal.gif")),
      new Property("SmallIcon", ResourceManager.getIcon("small/folder-teal.gif"))) {
      public void actionPerformed(ActionEvent e) {
        // Both a user and a type must be selected; otherwise the action silently does nothing.
        OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
        if (user == null) return;
        OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
        if (type == null) return;

        // Start the background thread
        new MonitoredBackgroundProcess("Item creation process", false, typeSelector.getPane(),
            Language.getText("designer-users-types.add-please-wait")) {
          public void performProcess() {
            // Each run works in its own transaction context on top of the class's context, so
            // commit or rollback affects only this one pair.
            TransactionContext context = new TransactionContext(Types.this.context());
            EditableContextListener listener = new EditableContextListener() {
              public void stateChanged(EditableContext context) {}
              public void changesCanceled(EditableContext context) {}
              public void changesCommited(EditableContext context) {}
              // Errors reported by the context during this transaction are shown to the user while
              // the listener is attached.
              public void errorOccured(EditableContext context, OmeaException ex) {
                Messages.showErrorMessage(ex);
              }
              public void objectChanged(EditableContext context, OmeaObjectId id) {}
            };

            context.addEditableContextListener(listener);
            try {
              // The pair's id is derived from the user and type ids. If the process was cancelled
              // before any change, the transaction is rolled back untouched.
              PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
              if (isCanceled()) {context.rollback(); return;}

              // Creates the user-type pair as a transitory object matching that id, makes it
              // permanent, then commits.
              context.newTransitoryObject(Queries.is(id)).makePermanent();
              context.commit();
            } catch (OmeaException e) {
              // On failure the process is marked cancelled, the error is shown through
              // executeGUI_anyway, and the transaction is rolled back.
              cancel();
              executeGUI_anyway(new Runnable() { public void run() {
                Messages.showErrorMessage(e);
              }});
              context.rollback();
              return;
            } finally {
              // The listener is always detached, whether the run succeeds, is cancelled or fails,
              // so it does not outlive this transaction.
              context.removeEditableContextListener(listener);
            }
          }
        }.start();
      }
    };

    Action action_delete = new ExtendedAction(
      Language.getText("designer-users-types.delete"),
      new Property("ShortDescription", Language.getText("designer-users-types.delete-description")),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/folder.gif")),
      new Property("SmallIcon", ResourceManager.getIcon("small/folder.gif"))) {
      public void actionPerformed(ActionEvent e) {
        OmeaObjectId user = (OmeaObjectId) userSelector.getSelectedItem();
        if (user == null) return;
        OmeaObjectId type = (OmeaObjectId) typeSelector.getSelectedItem();
        if (type == null) return;

        // Start the background thread
        new MonitoredBackgroundProcess("Item creation process", false, typeSelector.getPane(),
            Language.getText("designer-users-types.delete-please-wait")) {
          public void performProcess() {
            TransactionContext context = new TransactionContext(Types.this.context());
            EditableContextListener listener = new EditableContextListener() {
              public void stateChanged(EditableContext context) {}
              public void changesCanceled(EditableContext context) {}
              public void changesCommited(EditableContext context) {}
              public void errorOccured(EditableContext context, OmeaException ex) {
                Messages.showErrorMessage(ex);
              }
              public void objectChanged(EditableContext context, OmeaObjectId id) {}
            };

            context.addEditableContextListener(listener);
            try {
              // The same user and type give the same pair id as in the add action, which is how
              // the existing pair is found again.
              PairPool.Id id = PalioMetaData.designerUsersTypes().getObjectId(user, type);
              if (isCanceled()) {context.rollback(); return;}

              // Turns the existing pair back into a transitory object and commits, which removes
              // the user-type link.
              context.getEditable(id).makeTransitory();
              context.commit();
            } catch (OmeaException e) {
              cancel();
              executeGUI_anyway(new Runnable() { public void run() {
                Messages.showErrorMessage(e);
              }});
              context.rollback();
              return;
            } finally {
              context.removeEditableContextListener(listener);
            }
          }
        }.start();
      }
    };
    // Menu offers add and delete of a user-type link, plus a refresh of all types.
    return MenuFactory.appendSmallTopMenu(typeSelector, Language.getText("designer-users-types.title"),
        new Object[] {action_create, action_delete},
        new Object[] {ActionBuilder.defaultRefreshAction(items)});
  }

}

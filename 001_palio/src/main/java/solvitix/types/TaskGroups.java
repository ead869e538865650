/*
 * Builds the Swing models, forms and selection panes for task groups kept in the environment's
 * "tasks-groups" pool. A null id stands for the default group, so the set, list and rendering
 * models add a null entry next to the stored groups. Each model is created lazily on first use and
 * cached in a field, and later models are built from earlier ones. Selection panes join the list
 * with refresh, create, delete and edit actions, and can add an entity editor in a split pane.
 * addChoiceField uses the same models in a form field, whose button opens a shared popup built
 * from a selection pane.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.FormUtils;
import palio.application.gui.GenericSelectionFrame;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.CompoundSetModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SingletonPresentation;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.Lists;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

public class TaskGroups {
 /**
  * Pool id used for the pool, the set of all groups and the create and edit actions; createContent
  * asserts that its items come from this pool.
  */
 public static final String TYPE = "tasks-groups";

 private final PalioEnvironment environment;

 public TaskGroups(PalioEnvironment environment) {
  this.environment = environment;    
 }

 public OmeaContext context() {
  return environment.context();
 }

 public SimplePool pool() {
  return (SimplePool)environment.pool(TYPE);
 }

 private OmeaObjectSetModel groupSet() {
  return environment.all(TYPE);
 }

 private ObjectSetModel<OmeaObjectId> fullSet = null;

 public ObjectSetModel<OmeaObjectId> fullSet() {
  if (fullSet == null) {
   // null stands for the default group
   StaticSetModel<OmeaObjectId> nullSet = new StaticSetModel<OmeaObjectId>(Spaces.onlyNull);
   // The static set's space only admits null, which is added as its single element.
   nullSet.addObject(null);
   fullSet = new CompoundSetModel<OmeaObjectId>(groupSet(), nullSet);
  }
  return fullSet;
 }

 private ObjectContentModel<OmeaObjectId> groupContent = null;

 private ObjectContentModel<OmeaObjectId> groupContent() {
  if (groupContent == null)
   groupContent = createContent(groupSet());
  return groupContent;
 }

 private ObjectListModel<OmeaObjectId> groupList = null;

 private ObjectListModel<OmeaObjectId> groupList() {
  // Groups are sorted ascending by the title slot, which reads each group's name attribute.
  if (groupList == null)
   groupList = Lists.set(groupSet(), groupContent().extractSlot("title"), Comparators.default_ascending);
  return groupList;
 }

 private ObjectListModel<OmeaObjectId> fullList = null;

 private ObjectListModel<OmeaObjectId> fullList() {
  if (fullList == null)
   fullList = Lists.compound(new ObjectListModel[] { Lists.singleton((OmeaObjectId)null), groupList()});
  return fullList;
 }

 private ObjectContentModel<OmeaObjectId> nullContent = null;

 private ObjectContentModel<OmeaObjectId> nullContent() {
  if (nullContent == null)
   nullContent = createContentForNull();
  return nullContent;
 }

 private ObjectContentModel<OmeaObjectId> createContent(OmeaObjectSetModel items) {
  // Checked only when assertions are enabled; the slot functions below always read from pool(), so
  // items from another pool would not match them.
  assert items.getPool().getId().equals(TYPE);

  DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(items.getSpace());
  OmeaToObjectFunctionConverter builder = new OmeaToObjectFunctionConverter(items, context());
  // Every group gets the same folder icon, while title and info come from the name and description
  // attributes.
  content.add("icon", Functions.fixed(ResourceManager.getIcon("small/folder.gif")));
  content.add("title", builder.convert(OmeaFunctions.attribute(pool(), "name")));
  content.add("info", builder.convert(OmeaFunctions.attribute(pool(), "description")));
  return content;
 }

 private ObjectContentModel<OmeaObjectId> createContentForNull() {
  // Presentation for the null id only; unlike stored groups it has no info slot.
  SingletonPresentation<OmeaObjectId> content = new SingletonPresentation<OmeaObjectId>(null);
  content.add("icon", ResourceManager.getIcon("small/folder.gif"));
  content.add("title", Language.getText("tasks-groups.default-group"));
  return  content;
 }

 private ListSelector createFullListSelector() {
  // The list model reads groupContent, while the renderer gets both content models so that the
  // null row shows the default-group label.
  CommonList jList = new CommonList(SwingModels.createList(fullList(), groupContent()));
  jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] { groupContent(), nullContent() }));
  ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { groupList(), groupContent() });
  JLabel header = new JLabel(Language.getText("tasks-groups.title"));
  header.setHorizontalAlignment(SwingConstants.CENTER);
  Object[] refreshActions = {
   ActionBuilder.defaultRefreshAction(groupSet())
  };
  JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, false, refreshActions));
  top.setPreferredSize(new Dimension(26, 26));
  ListSelector selector = new ListSelector(jList,
   Swing.borderVertical(2, top, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), null), fullList(), fullSet());
  Messages.showTransferErrors(selector.getPane(), allTransfers);
  selector.setAutoSelectionEnabled(false);
  // createForm is invoked reflectively by its name, so renaming it breaks the create and edit
  // actions.
  Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"));
  Action deleteAction = ActionBuilder.action_delete_selected(selector, environment, actionLocale());
  Action createAction = ActionBuilder.action_create_form(selector, TYPE, environment, formFactory, actionLocale());
  Action editAction = ActionBuilder.action_edit_form(selector, TYPE, environment, formFactory, actionLocale());
  Object[] actions = { createAction, deleteAction, editAction };
  // These actions need the finished selector, so they are added to the top panel only after the
  // selector is built.
  top.add(Swing.toolBar(false, false, actions), BorderLayout.WEST);
  return selector;
 }

 private Editor createEditor(Selector selector) {
  // The editor and its form module both use the shared local context, and the module gets its own
  // form instance.
  Editor editor = Editors.createDefaultEntityEditor(
   environment.sharedLocalContext(),
   selector,
   Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),
   environment.sharedLocalContext(),
   createForm()));
  // Links selection changes to the editor so it shows the group that is currently selected.
  Editors.connectSelectorToEditor(editor, selector);
  return editor;
 }

 public Form createForm() {
  StandardForm form = new StandardForm();
  FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 50);
  // Name is required and limited to 50 characters; description is optional and limited to 500.
  FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 500);
  form.getPane().setBorder(Borders.empty4Pixels);
  return form;
 }

 public void addChoiceField(final StandardForm form, final String fieldId, final String description, final boolean notNull) {
  // The choice button opens selectionPopupProxy; the field renderer, like the list selector, needs
  // both content models to draw the null entry.
  FormUtils.addChoiceField(form, fieldId, description, notNull, SwingModels.createList(fullList(), groupContent()), FormUtils.createChoiceButton(form, fieldId, selectionPopupProxy));
  form.setRendererForField(fieldId, SwingModels.createListRenderer(new ObjectContentModel[] { groupContent(), nullContent() }));
 }

 public Selector createSelectionPane(boolean editorIncluded) {
  if (!editorIncluded) {
   return createFullListSelector();
  } else {
   Selector selector = createFullListSelector();
   // The split places the list on the left and the editor on the right, and the selector pane is
   // replaced by the split.
   return ComponentFactory.replaceSelectorPane(selector, new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, selector.getPane(), createEditor(selector).getPane()));
  }
 }

 /**
  * Only one selection window is kept and reused; its pane is built without an editor, on first use
  * through the factory.
  */
 public final WindowPopupProxy selectionPopupProxy = WindowPopupManager.reuseOneWindow(new Factory() {
  public Object createObject() {
   return new GenericSelectionFrame(TaskGroups.this.createSelectionPane(false), Language.getText("tasks-groups.select"));
  }
 });

 private ActionLocale actionLocale = null;

 public ActionLocale actionLocale() {
  // Created once on first call; action texts are resolved under the "tasks-groups" prefix.
  if (actionLocale == null)
   actionLocale = new DefaultActionLocale("tasks-groups");
  return actionLocale;
 }

}

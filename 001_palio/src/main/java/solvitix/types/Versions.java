/*
 * Builds the Swing interface for browsing and editing records in the "versions" pool. Records
 * appear as a tree: each hangs under its "parent" reference, and siblings are ordered by creation
 * date. A selector wraps that tree with a refresh action, plus create and delete actions when the
 * environment is writable. A property form and an optional split pane combine the selector, an
 * editor and file selection. The tree, the content model and the action locale are built on first
 * use and then reused, so every selector from one instance shares them.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.GenericSelectionFrame;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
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
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

/** This class handles versions. */
public class Versions {
  /**
   * Pool id used to fetch the pool, the full set and the action locale; createContent asserts that
   * its set belongs to this pool.
   */
  public static final String TYPE = "versions";
  private final VersionerEnvironment environment;

  public Versions (VersionerEnvironment environment) { this.environment = environment; }

  public OmeaContext context ()                     { return environment.context(); }
  /**
   * The cast requires the environment to hand back a SimplePool for this id, otherwise a
   * ClassCastException is thrown.
   */
  public SimplePool  pool ()                        { return (SimplePool) environment.pool(TYPE); }
  public OmeaObjectSetModel  fullSet  ()            { return environment.all(TYPE); }

  //-----------------------------------------------------------------------------
  // Tree stuff 
  //-----------------------------------------------------------------------------

  private ObjectTreeModel fullTree = null;
  /**
   * Built once and cached. Nodes come from the full set, and each record's parent is read from the
   * "parent" slot. Siblings are compared naturally by the "sort-by" slot, which createContent
   * fills with the create date.
   */
  public ObjectTreeModel fullTree () {
    if (fullTree==null) {
      ObjectContentModel content = fullContent();
      fullTree = new SetBasedTreeModel((ObjectSetModel) fullSet(),content.extractSlot("parent"),content.extractSlot("sort-by"),Comparators.comparable);
    }
    return fullTree;
  }
  private ObjectContentModel fullContent = null;
  /**
   * Cached like the tree, so the tree, renderer and transfer model all read the same slots.
   */
  public ObjectContentModel fullContent () {
    if (fullContent==null) fullContent = createContent(fullSet());
    return fullContent;
  }
  /**
   * Maps slot names to functions over the pool: "parent" and "sort-by" feed the tree structure,
   * while "icon", "title", "info" and "hint" feed the cell renderer. The first two names must
   * match those fullTree extracts.
   */
  private ObjectContentModel createContent (OmeaObjectSetModel items) {
    assert items.getPool().getId().equals(TYPE);
    OmeaToObjectFunctionConverter converter = Functions.converter(items,context());

    DefaultContentModel content = new DefaultContentModel (Spaces.omeaPool(pool()));
    // One create-date function serves both ordering and the formatted "info" text, so the
    // displayed timestamp is the one that sets sibling order.
    ObjectFunctionModel<OmeaObjectId,Object> createDate = converter.convert(OmeaFunctions.attribute(pool(),"create-date"));
    content.add("parent",converter.convert(OmeaFunctions.reference(pool(),"parent")));
    content.add("sort-by",createDate);
    // Fixed function, so every record shows the same folder icon whatever its attributes.
    content.add("icon",converter.convert((OmeaFunctionModel) OmeaFunctions.fixed(ResourceManager.getIcon("small/folder.gif"))));
    content.add("title",converter.convert(OmeaFunctions.attribute(pool(),"name")));
    content.add("info",Functions.format(createDate,DataFormats.shortTimestampFormat));
    content.add("hint",converter.convert(OmeaFunctions.attribute(pool(),"description")));

    return content;
  }

  //-----------------------------------------------------------------------------
  // Selector stuff 
  //-----------------------------------------------------------------------------

  private TreeSelector createFullTreeSelector () {
    CommonTree jTree = new CommonTree(fullTree(),fullContent());
    jTree.setShowsRootHandles(true);
    // With the root hidden and root handles shown, top-level records appear as the first visible
    // level and keep their expand handles.
    jTree.setRootVisible(false);
    jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[] { fullContent() }));

    ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {
      fullTree(),fullContent(),
    });

    // The header title key switches on the read-only flag, so a read-only environment is labelled
    // as the source module.
    JLabel header = new JLabel(Language.getText(environment.isReadonly()?"versions.source.module-title":"versions.local.module-title"));
    header.setHorizontalAlignment(JLabel.CENTER);
    Object[] headerActions = new Object[] {
      ActionBuilder.defaultRefreshAction((ObjectSetModel) fullSet())
    };

    JPanel top = Swing.borderHorizontal(2,null,
      header,
      Swing.toolBar(false,false,headerActions)
    );
    // Keeps the header strip at 26 pixels high.
    top.setPreferredSize(new Dimension(26,26));

    TreeSelector selector = new TreeSelector(
      jTree,
      Swing.borderVertical(2,
        top,
          new ObjectTransferBorder(
            Swing.scrollable(jTree,200,200),
          allTransfers),
          null
      ),
      fullTree(),(ObjectSetModel) fullSet()
    );

    Messages.showTransferErrors(selector.getPane(),allTransfers);

    selector.setAutoSelectionEnabled(false); // disables automatic selection of first available item

    //-----------------
    if (!environment.isReadonly()) {
      // The create action obtains its form through this factory, which calls this instance's
      // createForm with true by name. The create form therefore carries the hidden "parent" field,
      // and the method must keep that name and signature.
      Factory formFactory = Dynamic.factory(
        new MethodInvocation(this,"createForm"),
        new Object[] {Boolean.TRUE}
      );

      Action deleteAction = ActionBuilder.action_delete_selected(selector,environment,actionLocale());
      Action createAction = ActionBuilder.action_create_form(selector,TYPE,environment,formFactory,actionLocale());
      Object[] actions = {
        createAction,
        deleteAction
      };

      // Added to the WEST of the existing top panel, so create and delete sit left of the header
      // only when the environment is writable.
      top.add(Swing.toolBar(false,false,actions),BorderLayout.WEST);
    }

    return selector;
  }
  /**
   * The editor uses the non-creation form, which shows create-date and a separator. It is
   * connected to the selector so it follows the current selection, and it uses the environment's
   * shared local context.
   */
  private Editor createEditor (Selector selector) {
    Editor editor = Editors.createDefaultEntityEditor(environment.sharedLocalContext(),selector,
      Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"),environment.sharedLocalContext(),createForm(false))
    );
    Editors.connectSelectorToEditor(editor,selector);
    return editor;
  }

  /**
   * With creation true the form holds name, description and a hidden parent. With false it holds
   * name, a create-date field, description and a bevel separator.
   */
  public Form createForm (boolean creation) {
    StandardForm form = new StandardForm();
    FormUtils.addStringField(form,"name",CommonsLanguage.getText("generics.name"),true,50);

    if (!creation) form.addSimpleDateField("create-date",CommonsLanguage.getText("generics.creation-date"),DataFormats.shortTimestampFormat,32);
    FormUtils.addTextAreaField(form,"description",CommonsLanguage.getText("generics.description"),false,500);

    if (creation) {
      form.addInvisibleField("parent");
    }

    if (!creation) form.addBevelSeparator();
    form.getPane().setBorder(Borders.empty4Pixels);
    return form;
  }
  public Selector createSelectionPane (boolean editorIncluded) {
    // Without the editor, callers get the bare tree selector. Otherwise its pane is replaced by a
    // horizontal split: the tree sits on the left, and the editor and the file selection pane are
    // stacked on the right, both driven by the same selector.
    if (!editorIncluded) return createFullTreeSelector();

    Selector selector = createFullTreeSelector();
    return ComponentFactory.replaceSelectorPane(selector,
      new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,selector.getPane(),
        Swing.borderVertical(2,createEditor(selector).getPane(),environment.files().createSelectionPane(selector).getPane(),null)
      )
    );
  }

  /**
   * The factory builds a selection frame around an editor-less tree selector.
   * WindowPopupManager.reuseOneWindow decides when the factory is called.
   */
  public final WindowPopupProxy selectionPopupProxy = WindowPopupManager.reuseOneWindow(new Factory() {
    public Object createObject () {
      return new GenericSelectionFrame(createSelectionPane(false),Language.getText("versions.select"));
    }
  });

  //---------------------------------------------------------------------------
  // Misc
  //---------------------------------------------------------------------------

  private ActionLocale actionLocale = null;
  /**
   * Built on first call and cached, so create and delete actions from every selector share one
   * locale keyed by TYPE.
   */
  public ActionLocale actionLocale () {
    if (actionLocale==null) actionLocale = new DefaultActionLocale(TYPE);
    return actionLocale;
  }
}

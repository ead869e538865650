/*
 * Builds a Swing pane that lists version files from the versioner's "files" pool, narrowed to
 * whichever version another selector currently holds. createSelectionPane chains a filter model
 * driven by that version selector, a content model with a creation-date slot and a computed
 * version-label slot, a sorted list, and a table inside a TableSelector. Toolbar actions are
 * attached to it; add and delete appear only when the environment is not read-only. Executing a
 * file opens a reused modal option form, gathers the ticked options and runs the file through the
 * session on a background thread.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.DesignerLogger;
import solvitix.util.DownloadFileAction;
import solvitix.util.Language;

import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.gui.WindowPopupManager;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.utils.Threads;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;

/** This class handles version files. */
public class VersionFiles {
  /**
   * Pool id used for the pool lookup, the assertion in createContent, the download action and the
   * lazily built action locale.
   */
  public static final String TYPE = "files";
  final VersionerEnvironment environment;

  public VersionFiles (VersionerEnvironment environment) { this.environment = environment; }
  
  public OmeaContext   context () { return environment.context(); }
  /**
   * The cast to SimplePool lets other code read ids as SimplePool.Id, whose keys are then cast to
   * Long for delete and execute.
   */
  public SimplePool    pool ()    { return (SimplePool) environment.pool(TYPE); }  

  //-----------------------------------------------------------------------------
  // Content stuff 
  //-----------------------------------------------------------------------------

  private DefaultContentModel createContent (OmeaObjectSetModel items) {
    // Precondition: the set must come from the files pool, because every converted function below
    // evaluates attributes of that pool.
    assert items.getPool().getId().equals(TYPE);
    OmeaToObjectFunctionConverter converter = Functions.converter(items,context());

    // Slots are registered by name; the column configuration and the sort key in
    // createFilteredListSelector refer to these same names.
    DefaultContentModel<OmeaObjectId> content = new DefaultContentModel (Spaces.omeaPool(pool()));
    content.add("create-date",converter.convert(OmeaFunctions.attribute(pool(),"create-date")));

    // Both functions follow a reference to a version object and read its name; they are final so
    // the anonymous slot function below can capture them.
    final ObjectFunctionModel<OmeaObjectId,Object>
      diffVersionFunction = converter.convert(OmeaFunctions.pathToAttribute(pool(),"diff-version.name")),
      versionFunction = converter.convert(OmeaFunctions.pathToAttribute(pool(),"version.name"));

    content.add("diff-version",new StaticFunction<OmeaObjectId,String> (Spaces.omeaPool(pool()),Spaces.javaClass(String.class)) {
      public String getResult (OmeaObjectId object) throws ResultUnavailableException {
        String diffVersionName = (String) diffVersionFunction.getResult(object);
        String versionName = (String) versionFunction.getResult(object);

        // A null diff-version name selects the full-version text; otherwise the update text gets
        // both names, e.g. diff "1.2" and version "1.3" give files.update-version with arguments
        // "1.2", "1.3".
        if (diffVersionName==null) return Language.getText("files.full-version",versionName);
        else return Language.getText("files.update-version",diffVersionName,versionName);
      }
    });

    return content;
  }

  //-----------------------------------------------------------------------------
  // Model stuff 
  //-----------------------------------------------------------------------------

  private OmeaObjectSetModel createFilteredModel (Selector versionSelector) {
    // Starts with Queries.none, so the set holds nothing until the version selector reports a
    // selection.
    final SimpleSetModel model = new SimpleSetModel(context(),Queries.none(pool()));

    versionSelector.addObjectSelectionListener(new SelectedObjectListener () {
      public void selectedObjectChanged (Object previous,Object next) {
        // A cleared selection resets the filter through setEmptyFilter; any other value is cast to
        // OmeaObjectId and becomes a reference query on the "version" attribute.
        if (next==null) model.setEmptyFilter();
        else model.setFilter(Queries.refAccess(pool(),"version",(OmeaObjectId)next));
      }
    });

    return model;
  }


  //-----------------------------------------------------------------------------
  // Selector stuff 
  //-----------------------------------------------------------------------------

  private Selector createFilteredListSelector (Selector versionSelector) {
    OmeaObjectSetModel  set     = createFilteredModel(versionSelector);
    ObjectContentModel  content = createContent(set);
    // Rows are ordered ascending by the computed diff-version label, not by creation date.
    ObjectListModel     list    = new SetBasedListModel((ObjectSetModel) set,content.extractSlot("diff-version"),Comparators.default_ascending);

    // Column keys must match slot names in the content model, or the columns find no data.
    ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
      new ColumnsConfiguration.Column("create-date",CommonsLanguage.getText("generics.creation-date"),-1,160,-1),
      new ColumnsConfiguration.Column("diff-version",Language.getText("files.version-title"))
    });

    //----------------------------

    CommonTable jTable = new CommonTable(list,content,columns);

    // Combines the transfer models of list and content, so errors from either reach the transfer
    // border and showTransferErrors.
    ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] {
      list,content
    });

    JLabel header = new JLabel(Language.getText("files.title"));
    header.setHorizontalAlignment(JLabel.CENTER);
    Object[] headerActions = new Object[] {
      ActionBuilder.defaultRefreshAction((ObjectSetModel) set)
    };
    JPanel top = Swing.borderHorizontal(2,null,
      header,
      Swing.toolBar(false,false,headerActions)
    );
    // Fixes the header strip height at 26 pixels.
    top.setPreferredSize(new Dimension(26,26));

    TableSelector selector = new TableSelector(
      jTable,
      Swing.borderVertical(2,
        top,
          new ObjectTransferBorder(
            new JScrollPane(jTable),
          allTransfers),
          null
      ),
      list,(ObjectSetModel) set
    );

    Messages.showTransferErrors(selector.getPane(),allTransfers);

    selector.setAutoSelectionEnabled(false); // disables automatic selection of first available item

    Action action_execute = new GenericAction(
      Language.getText("files.execute-title"),
      new Property("ShortDescription",Language.getText("files.execute-description")),
      new Property("MenuItemIcon",ResourceManager.getIcon("cool/pages.gif")),
      new Property("SmallIcon",ResourceManager.getIcon("cool/pages.gif")),
      createVersionFileExecutionFunction(selector,environment)
    );
    // Enablement follows the file selection; the execution function also checks the selection
    // before opening its window.
    ActionBuilder.enableWhenItemSelected(selector,action_execute);

    // The download request is a two-element array of a command string and the file's pool key;
    // read-only environments send DOWNLOAD_SOURCE instead of DOWNLOAD.
    Action action_save = new DownloadFileAction(selector,TYPE,(Session) environment.getSession(),"palio.versioner-files") {
      protected String getDefaultName (OmeaObjectId object) { return "todo.zip"; }
      protected Object createDownloadRequest (OmeaObjectId object) {
        return new Object[] {
          environment.isReadonly()?"DOWNLOAD_SOURCE":"DOWNLOAD",
          ((SimplePool.Id) object).getKey()
        };
      }
    };

    // Add and delete are built only for writable environments, so a read-only toolbar holds just
    // execute and download.
    if (!environment.isReadonly()) {
      Action action_delete = ActionBuilder.action_delete(selector,new Function(1) {
        public Object invoke (Object argument) {
          try {
            OmeaObjectId id = null;
            // Accepts either a single id or a collection; for a collection only the first element
            // is taken, because the loop breaks after one item.
            if (argument instanceof OmeaObjectId) id = (OmeaObjectId) argument;
            else if (argument instanceof Collection) for (Iterator i = ((Collection) argument).iterator(); i.hasNext(); ) { id = (OmeaObjectId) i.next(); break; }

            // If no id was found, e.g. an empty collection or an argument of another type, nothing
            // is dropped.
            if (id != null) ((Session) environment.getSession()).dropVersionFile((Long) ((SimplePool.Id) id).getKey());
          }
          catch (OmeaException x) {
            // Errors are shown with no parent component; the function returns null in both
            // outcomes.
            Messages.showErrorMessage(null,x);
          }
          return null;
        }
      },actionLocale());

      Action action_create = new VersionFilesClosure5(this,Language.getText("generics.add"),
        new Property("ShortDescription",Language.getText("files.create.title")),
        new Property("MenuItemIcon",ResourceManager.getIcon("cool/plus.gif")),
        new Property("SmallIcon",ResourceManager.getIcon("cool/plus.gif")),
        versionSelector
      );
      // Enablement follows the version selector rather than the file selector.
      ActionBuilder.enableWhenItemSelected(versionSelector,action_create);
      
      Object[] actions = {
        action_create,
        action_delete,
        "-",
        action_execute,
        "-",
        action_save
      };
      // The action toolbar goes to the WEST side of the top panel built above.
      top.add(Swing.toolBar(false,false,actions),BorderLayout.WEST);
    }
    else {
      Object[] actions = {
        action_execute,
        "-",
        action_save
      };
      top.add(Swing.toolBar(false,false,actions),BorderLayout.WEST);
    }
    return selector;
  }

  /**
   * The given selector must deliver OmeaObjectId items, since the filter listener casts each new
   * selection to that type.
   */
  public Selector createSelectionPane (Selector groupSelector) {
    return createFilteredListSelector(groupSelector);
  }

  //---------------------------------------------------------------------------
  // Utility stuff
  //---------------------------------------------------------------------------

  private ActionLocale actionLocale = null;
  /**
   * Built lazily, once per instance, and passed to the delete action.
   */
  private ActionLocale actionLocale () {
    if (actionLocale==null) actionLocale = new DefaultActionLocale(TYPE);
    return actionLocale;
  }

  //---------------------------------------------------------------------------
  // Misc
  //---------------------------------------------------------------------------

  public static Function createVersionFileExecutionFunction (Selector selector,VersionerEnvironment context) {
    // The frame is created by class name through Dynamic.factory with constructor arguments (pane,
    // environment, selector); renaming or moving the nested class breaks this string.
    // reuseOneWindow keeps a single window for repeated use.
    final WindowPopupProxy popupProxy = WindowPopupManager.reuseOneWindow(Dynamic.factory("solvitix.types.VersionFiles$VersionFileExecutionFrame",Frame.class,new Object[] { selector.getPane(),context,selector }));
    return new Function(0) {
      public Object invoke () {
        // Does nothing while no file is selected.
        if (selector.getSelectedItem()!=null) popupProxy.popupWindow();
        return null;
      }
    };
  }
  /**
   * Modal form of yes/no options; canShowFrame captures the selected file and resets the form, and
   * performAction submits the ticked options.
   */
  public static class VersionFileExecutionFrame extends StandardFormFrame {
    final VersionerEnvironment environment;
    final Selector selector;
    /**
     * Set in canShowFrame each time the frame is about to show; performAction's background task
     * reads it when it runs.
     */
    OmeaObjectId selected = null;

    public VersionFileExecutionFrame  (Component parent,VersionerEnvironment environment,Selector selector) {
      super(Language.getText("files.execution-frame.title"),75);
      this.environment = environment;
      this.selector = selector;

      setModal(true);
      setParentFrameFromComponent(parent);
      setupFrame();
      pack();
      // When the parent sits inside a JViewport, the frame is centred on that viewport instead.
      if (parent.getParent() instanceof JViewport) parent = parent.getParent();
      GUIUtils.centerOn(this,parent);
    }
 
    /**
     * Field keys double as option names: performAction sends the key of every field whose value is
     * TRUE.
     */
    protected Form createForm () {
      final StandardForm form = new StandardForm();

      // basic options
      form.addYesNoField("delete-all",Language.getText("files.execution-frame.delete-all"));
      form.setFieldToolTipText("delete-all",Language.getText("files.execution-frame.delete-all-tooltip"));
      form.addBevelSeparator();

      // advanced options
      form.addYesNoField("ignore-media",Language.getText("files.execution-frame.ignore-media"));
      form.addYesNoField("ignore-privs",Language.getText("files.execution-frame.ignore-privs"));
      form.addYesNoField("ignore-roles",Language.getText("files.execution-frame.ignore-roles"));
      form.addYesNoField("ignore-tasks",Language.getText("files.execution-frame.ignore-tasks"));
      form.addYesNoField("ignore-params",Language.getText("files.execution-frame.ignore-params"));
      form.addBevelSeparator();
      form.addFormListener(new FormListener() {
        public void fieldAdded (FormEvent e) {}
        public void dataChanged (FormEvent e) {
          // Runs on every data change, programmatic ones included, so ignore-roles is editable
          // only while ignore-privs is FALSE.
          form.setFieldEditable("ignore-roles",Boolean.FALSE.equals(form.getField("ignore-privs"))); // editability is adjusted, value is not changed
          if (!e.isUserAction()) return; // further processing is performed in case of user actions only

          // Because programmatic changes return early above, the resets in canShowFrame never
          // force ignore-roles to TRUE.
          if (Boolean.TRUE.equals(form.getField("ignore-privs"))) form.setField("ignore-roles",Boolean.TRUE); // ignoring privileges implies ignoring roles
        }
      });
      return form;
    }

    protected boolean performAction () {
      // Collects the keys of every TRUE field, e.g. ticking delete-all and ignore-media yields
      // those two strings; the initial capacity of 5 does not limit the list.
      final ArrayList<String> selectedOptions = new ArrayList<String>(5);
      for (Iterator i = getForm().getFields().iterator(); i.hasNext(); ) {
        Object field = i.next();
        if (Boolean.TRUE.equals(getForm().getField(field))) selectedOptions.add((String) field);
      }

      // Execution starts asynchronously and the method returns true without waiting, so failures
      // never reach the form.
      Threads.startAsynchronous(false,new Runnable() {
        public void run () {
          // execute selected version file
          String[] optionArray = selectedOptions.toArray(new String[selectedOptions.size()]);
          // Reads the file captured by canShowFrame and casts its pool key to Long.
          Long versionFile = (Long) ((SimplePool.Id) selected).getKey();
          try {
            if (environment.isReadonly()) {
              ((Session) environment.getSession()).executeSourceVersionFile(versionFile,optionArray);
            }
            else ((Session) environment.getSession()).executeVersionFile(versionFile,optionArray);
          }
          catch (OmeaException x) {
            // Failures are only logged under the versioner logger with a message key; the user
            // sees no dialog.
            DesignerLogger.getLogger("solvitix.services.versioner").log(Level.SEVERE,"cannot-execute-version",x);
          }
        }
      });
      return true;
    }

    protected boolean canShowFrame () {
      if (!super.canShowFrame()) return false;

      // Captures the current file selection; with none, the frame refuses to show.
      selected = (OmeaObjectId) selector.getSelectedItem();
      if (selected==null) return false;

      try {
        // Fetches the object through the context; an OmeaException here shows an error and keeps
        // the frame hidden.
        environment.context().get(selected);


        // resetting fields
        getForm().setField("delete-all",Boolean.FALSE);
        // All six options are set back to FALSE before every showing, so choices from a previous
        // run do not carry over.
        getForm().setField("ignore-media",Boolean.FALSE);
        getForm().setField("ignore-privs",Boolean.FALSE);
        getForm().setField("ignore-roles",Boolean.FALSE);
        getForm().setField("ignore-tasks",Boolean.FALSE);
        getForm().setField("ignore-params",Boolean.FALSE);

      }
      catch (OmeaException x) {
        Messages.showErrorMessage(null,x);
        return false;
      }

      return true;
    }
  }
}

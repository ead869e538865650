/*
 * Builds the Swing interface for scheduled task objects in the "tasks" pool: a table selector
 * whose contents follow the group chosen in another selector, toolbar actions to create, delete,
 * edit, inspect and stop tasks, an entity editor, and the task form. The selector's set model
 * starts empty, and each change of group selection replaces its filter. New tasks receive the
 * currently selected group as their reference, so the creation form omits the group field while
 * the editor's form shows it. A task period is stored as a millisecond count in a hidden slot and
 * shown as an amount plus a unit, with a form listener keeping both in step.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigInteger;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.gui.GenericComponents;
import solvitix.main.MainFrame;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;
import solvitix.util.OmeaType;
import solvitix.util.Shared;

import palio.application.editors.Editors;
import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.ExtendedAction;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.NumberRange;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Binds the tasks type to one PalioEnvironment, which supplies the context, the pool, the session
 * and its connection used by every model and action built here.
 */
public class Tasks extends OmeaType {
  //Constants:
  //##################################################
  public static final String TYPE = "tasks";

  //Attributes:
  //##################################################
  private final PalioEnvironment environment;

  //Setup:
  //##################################################
  public Tasks(PalioEnvironment environment) {
    this.environment = environment;
  }

  //##################################################
  public String type() {
    return TYPE;
  }

  public OmeaContext context() {
    return environment.context();
  }

  public SimplePool pool() {
    // The pool registered under TYPE must be a SimplePool; the view-state and stop actions depend
    // on this when they cast selected ids to SimplePool.Id.
    return (SimplePool) environment.pool(TYPE);
  }

  //##################################################
  private ObjectContentModel<OmeaObjectId> createContent() {
    // Maps display slots to task data: id shows the object key, title the name attribute and hint
    // the description; the table columns and the list sort read these slots by name.
    DefaultContentModel<OmeaObjectId> content = new DefaultContentModel<OmeaObjectId>(space());
    OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());

    content.add("icon", PalioEnvironment.icon_task);
    content.add("id", builder.key());
    content.add("title", builder.attribute("name"));
    content.add("hint", builder.attribute("description"));

    return content;
  }

  private ObjectContentModel<OmeaObjectId> content = null;

  public ObjectContentModel<OmeaObjectId> getContent() {
    // Built once on first use and then shared by every selector this instance creates.
    if (content == null) content = createContent();
    return content;
  }

  //##################################################
  private OmeaObjectSetModel createFilteredModel(Selector groupSelector) {
    // Queries.none makes the set empty until the group selector reports a selection.
    final SimpleSetModel model = new SimpleSetModel(context(), Queries.none(pool()));

    groupSelector.addObjectSelectionListener(new SelectedObjectListener() {
      public void selectedObjectChanged(Object previous, Object next) {
        // A selected group narrows the set to tasks whose group reference equals it; a cleared
        // selection shows the tasks whose group is null, not all tasks.
        model.setFilter(
            next != null ?
                Queries.refAccess(pool(), "group", (OmeaObjectId) next) :
                Queries.accessNull(pool(), "group")
        );
      }
    });

    return model;
  }

  private Selector createFilteredSelector(Selector groupSelector) {
    OmeaObjectSetModel set = createFilteredModel(groupSelector);
    ObjectContentModel content = getContent();
    // Rows are ordered ascending by the title slot, which holds the task name.
    ObjectListModel list = new SetBasedListModel((ObjectSetModel) set, content.extractSlot("title"), Comparators.default_ascending);
    ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[]{
        new ColumnsConfiguration.Column("id", "ID", 20, 40, 60),
        new ColumnsConfiguration.Column("title", CommonsLanguage.getText("generics.name"))
    });
    CommonTable table = new CommonTable(list, content, columns);
    // The list and content transfer models are combined so the drop border and the transfer error
    // messages cover both.
    ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[]{list, content});
    JLabel header = new JLabel(Language.getText("tasks.title"));
    header.setHorizontalAlignment(SwingConstants.CENTER);
    Object[] refreshActions = {ActionBuilder.defaultRefreshAction((ObjectSetModel) set)};
    JPanel top = Swing.borderHorizontal(2, null, header, Swing.toolBar(false, false, refreshActions));
    // The top bar receives the refresh toolbar here and the action toolbar on its west side
    // further down.
    top.setPreferredSize(new Dimension(26, 26));

    TableSelector selector = new TableSelector(
        table,
        Swing.borderVertical(2, top,
            new ObjectTransferBorder(new JScrollPane(table), allTransfers), null),
        list, (ObjectSetModel) set
    );

    selector.setPopupHandler(GenericComponents.createShowElementHistoryPopupHandler((Session) environment.getSession(), selector));

    Messages.showTransferErrors(selector.getPane(), allTransfers);
    selector.setAutoSelectionEnabled(false);

    // Forms for creating and editing come from this factory, which invokes createForm with FALSE,
    // so those forms have no group field.
    Factory formFactory = Dynamic.factory(new MethodInvocation(this, "createForm"), new Object[]{Boolean.FALSE});
    Action deleteAction = ActionBuilder.action_delete_selected(selector, environment, actionLocale());
    Action createAction = ActionBuilder.action_create_form(
        selector, TYPE, environment, formFactory,
        new OmeaObjectSetup() {
          public void performAction(OmeaObject object) throws OmeaException {
            // The group comes from the group selector at creation time; with nothing selected the
            // reference is set to null.
            object.setReference("group", (OmeaObjectId) groupSelector.getSelectedItem());
          }
        }, actionLocale()
    );
    Action editAction = ActionBuilder.action_edit_form(selector, TYPE, environment, formFactory, actionLocale());
    // Asks the scheduler for a task's runtime state and shows it, or shows an idle notice when the
    // task is not running.
    class ViewStateAction extends ExtendedAction {
      public ViewStateAction() {
        super(
            Language.getText("tasks.view-state"),
            new Property("ShortDescription", Language.getText("tasks.view-state-description")),
            new Property("MenuItemIcon", ResourceManager.getIcon("cool/snapshot.gif")),
            new Property("SmallIcon", ResourceManager.getIcon("cool/snapshot.gif"))
        );

        ActionBuilder.enableWhenItemSelected(selector, this);
      }

      public void actionPerformed(ActionEvent e) {
        try {
          Object item = selector.getSelectedItem();

          if (item == null) return;
          else {
            // The selected id's key must be a Long, since it is passed as the task id to the
            // scheduler.
            Long ID = (Long) ((SimplePool.Id) item).getKey();
            // Sends the command GET_STATE with the task id to the scheduler query over the session
            // connection.
            Object result = CallCases.query(((Session) environment.getSession()).getConnection(), "palio.scheduler", new Object[]{"GET_STATE", ID}).call();
            // A Throwable returned as a result is wrapped in OmeaException so the catch below
            // reports it like any other failure.
            if (result instanceof Throwable) throw new OmeaException((Throwable) result);

            // The reply is either null or an array holding the thread state at index 0 and the
            // stack trace at index 1; a null reply or null state both count as idle.
            Thread.State state = result == null ? null : (Thread.State) ((Object[]) result)[0];
            StackTraceElement[] stackTrace = result == null ? null : (StackTraceElement[]) ((Object[]) result)[1];

            if (state == null) {
              Messages.showInfoMessage(selector.getPane(), Language.getText("tasks.idle-state"));
            } else {
              new ViewTaskStateDialog(MainFrame.getFrame(environment.getSession()), ID, state, stackTrace);
            }
          }
        } catch (OmeaException ex) {
          Messages.showErrorMessage(ex);
        }
      }
    }
    // Sends a STOP command for the selected task to the scheduler and reports any failure.
    class StopTaskAction extends ExtendedAction {
      public StopTaskAction() {
        super(
            Language.getText("tasks.stop-task"),
            new Property("ShortDescription", Language.getText("tasks.stop-task-description")),
            new Property("MenuItemIcon", ResourceManager.getIcon("small/stop.gif")),
            new Property("SmallIcon", ResourceManager.getIcon("small/stop.gif"))
        );

        ActionBuilder.enableWhenItemSelected(selector, this);
      }

      public void actionPerformed(ActionEvent e) {
        try {
          Object item = selector.getSelectedItem();

          if (item == null) return;
          else {
            Long ID = (Long) ((SimplePool.Id) item).getKey();
            Object result = CallCases.query(((Session) environment.getSession()).getConnection(), "palio.scheduler", new Object[]{"STOP", ID}).call();
            // A returned Throwable is rethrown so the catch-all below shows it; the confirmation
            // check runs only when assertions are enabled.
            if (result instanceof Throwable) throw (Throwable) result;
            assert CallParts.CONFIRMATION.equals(result);
          }
        } catch (Throwable ex) {
          Messages.showErrorMessage(ex);
        }
      }
    }

    // Toolbar order follows this array: create, delete, edit, view state, stop.
    Object[] actions = {createAction, deleteAction, editAction, new ViewStateAction(), new StopTaskAction()};
    top.add(Swing.toolBar(false, false, actions), BorderLayout.WEST);

    return selector;
  }

  //##################################################
  public Editor createEditor(Selector selector) {
    // The editor's form is built with edition set to true, so it includes the group choice field
    // that the creation form leaves out.
    Editor editor = Editors.createDefaultEntityEditor(
        environment.sharedLocalContext(), selector,
        Editors.createFormEditorModule(CommonsLanguage.getText("generics.properties"), environment.sharedLocalContext(), createForm(true))
    );
    Editors.connectSelectorToEditor(editor, selector);
    return editor;
  }

  //##################################################
  public Form createForm(boolean edition) {
    // Lays out name, description, an optional group, the object, then the active flag, start date
    // and period below a separator.
    StandardForm form = new StandardForm(new FlowFormLayout());

    FormUtils.addStringField(form, "name", CommonsLanguage.getText("generics.name"), true, 100);
    form.nextLine();
    FormUtils.addTextAreaField(form, "description", CommonsLanguage.getText("generics.description"), false, 1000);
    form.nextLine();

    if (edition) {
      environment.taskGroups().addChoiceField(form, "group", Language.getText("tasks.group"), true);
      form.nextLine();
    }

    Shared.addChoiceField(environment, form, "object", Language.getText("tasks.object"), "objects", true);
    form.nextLine();

    form.addBevelSeparator();

    form.addYesNoField("active", Language.getText("tasks.active"));
    form.nextLine();
    form.addTimestampField("startDate", Language.getText("tasks.start-date"), DataFormats.shortDateFormat);
    form.nextLine();
    // Stores the period in milliseconds under the slot period, entered as an amount and a unit.
    addPeriodFields(form, "period", Language.getText("tasks.period"));
    form.nextLine();

    return form;
  }

  //##################################################
  public Selector createSelectionPane(Selector groupSelector) {
    return createFilteredSelector(groupSelector);
  }

  //Action locale:
  //##################################################
  private ActionLocale actionLocale = null;

  /**
   * Created lazily and cached for every action built by this instance.
   */
  private ActionLocale actionLocale() {
    if (actionLocale == null) {
      actionLocale = new DefaultActionLocale(TYPE);
    }
    return actionLocale;
  }

  //Periods:
  //##################################################
  private static class PeriodType {
    private final String name;
    private final BigInteger miliseconds;

    //##################################################
    public PeriodType(String name, long miliseconds) {
      this.name = name;
      this.miliseconds = new BigInteger(String.valueOf(miliseconds));
    }

    //##################################################
    public String toString() {
      return name;
    }
  }

  //##################################################
  private static final PeriodType[] supportedPeriods = {
    new PeriodType(Language.getText("tasks.miliseconds"), 1),
    new PeriodType(Language.getText("tasks.seconds"), 1000),
    new PeriodType(Language.getText("tasks.minutes"), 60 * 1000),
    new PeriodType(Language.getText("tasks.hours"), 60 * 60 * 1000),
    new PeriodType(Language.getText("tasks.days"), 24 * 60 * 60 * 1000),
    new PeriodType(Language.getText("tasks.weeks"), 7 * 24 * 60 * 60 * 1000)
  };

  //##################################################
  private static void addPeriodFields(final StandardForm form, String slot, String title) {
    final String slot_ = slot;
    final String slot_amount = slot + ".amount";
    final String slot_type = slot + ".type";

    form.addInvisibleField(slot);
    form.addNumericField(slot_amount, title, BigInteger.class, new NumberRange(new BigInteger("1"), null), 0);
    form.addChoiceField(slot_type, "", DataModels.createComboBoxModel(supportedPeriods));

    form.addFormListener(new FormListener() {
      // Writing one side fires dataChanged for the other side; these flags stop that echo from
      // writing back.
      private boolean ignoreVisibleFieldEvents = false;
      private boolean ignoreInvisibleFieldEvents = false;

      //##################################################
      public void fieldAdded(FormEvent e) {
      }

      public void dataChanged(FormEvent e) {
        Object fieldId = e.getFieldId();

        // A full reload or a change to the hidden slot recomputes the amount and unit, unless
        // updateInvisibleFields caused it.
        if (fieldId.equals(FormEvent.ALL_FIELDS) || fieldId.equals(slot_)) {
          if (!ignoreInvisibleFieldEvents) updateVisibleFields();
        } else if (fieldId.equals(slot_amount) || fieldId.equals(slot_type)) {
          if (!ignoreVisibleFieldEvents) updateInvisibleFields();
        }
      }

      //##################################################
      private void updateInvisibleFields() {
        ignoreInvisibleFieldEvents = true;

        try {
          // A null amount clears the hidden value; otherwise hidden equals amount times unit
          // length, so 3 hours gives 3 × 3600000 = 10800000.
          BigInteger value = (BigInteger) form.getField(slot_amount);

          if (value == null) {
            form.setField(slot_, null);
          } else {
            form.setField(slot_, value.multiply(((PeriodType) form.getField(slot_type)).miliseconds));
          }
        } finally {
          ignoreInvisibleFieldEvents = false;
        }
      }

      //##################################################
      private void updateVisibleFields() {
        ignoreVisibleFieldEvents = true;

        try {
          // An empty period clears the amount and resets the unit to seconds, the entry at index
          // 1.
          BigInteger value = (BigInteger) form.getField(slot_);

          if (value == null) {
            form.setField(slot_amount, null);
            form.setField(slot_type, supportedPeriods[1]);

            return;
          } else {
            // Scans from weeks downward and keeps the largest unit that divides the value exactly:
            // 10800000 is not a multiple of a week or a day but is of an hour, giving 3 hours,
            // while 90000 gives 90 seconds. The last unit checked is 1 ms, so every value matches
            // and the loop returns before the assert.
            for (int i = supportedPeriods.length - 1; i >= 0; i--) {
              PeriodType type = supportedPeriods[i];

              if (value.mod(type.miliseconds).signum() == 0) {
                form.setField(slot_amount, value.divide(type.miliseconds));
                form.setField(slot_type, type);

                return;
              }
            }

            assert false;
          }
        } finally {
          // The finally block clears the flag on both early returns as well as on exceptions.
          ignoreVisibleFieldEvents = false;
        }
      }
    });
  }
}

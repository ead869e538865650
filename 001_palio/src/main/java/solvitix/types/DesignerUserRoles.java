/*
 * Builds the Swing pane that lists the "designer-roles" objects of one designer user and lets
 * roles be created or deleted. createSelectionPane wires a list selector to a set model that is
 * re-filtered each time the given user selector changes, so it shows only the roles whose "user"
 * reference points at the selected user. Rows are labelled and sorted by the "systemId" attribute
 * through a lazily built content model, which the list, its renderer and the transfer-error
 * display share. New roles come from a creation-only form, and their "user" reference is filled
 * from whichever user is selected when the create action runs.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.OmeaType;

import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.Messages;
import palio.application.util.OmeaObjectSetup;
import palio.services.users.DesignerRoles;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.DataModels;
import torn.gui.form.FieldValidators;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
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
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;

public class DesignerUserRoles extends OmeaType
{
	private final PalioEnvironment environment;

	public DesignerUserRoles(PalioEnvironment environment)
	{
		this.environment=environment;
	}

	@Override
	public String type()
	{
		return "designer-roles";
	}

	@Override
	public OmeaContext context()
	{
		return environment.context();
	}

	@Override
	public SimplePool pool()
	{
		// The pool is looked up in the environment under this type's key, and the cast throws
		// ClassCastException if the environment returns a different pool class.
		return (SimplePool)environment.pool(type());
	}

	private ObjectContentModel<OmeaObjectId> createContent()
	{
		// The content model has a single "title" slot that maps each role id to its "systemId"
		// attribute; the list uses it for sorting and the renderer uses it for display.
		DefaultContentModel<OmeaObjectId> content=new DefaultContentModel<OmeaObjectId>(space());
		OmeaToObjectFunctionConverter2 builder=Functions.converter(space(),context());
		content.add("title",builder.convert(OmeaFunctions.attribute(pool(),"systemId")));

		return content;
	}


	private ObjectContentModel<OmeaObjectId> content=null;
	public ObjectContentModel<OmeaObjectId> getContent()
	{
		// Built on the first call and then reused, so every selector made by this instance works
		// on the same content model.
		if (content==null)
		{
			content=createContent();
		}

		return content;
	}

	private OmeaObjectSetModel createFilteredModel(Selector userSelector)
	{
		// The model starts from an empty query, so the list shows nothing until a user is
		// selected.
		final SimpleSetModel model=new SimpleSetModel(context(),Queries.none(pool()));

		// show only the roles of the currently selected user
		userSelector.addObjectSelectionListener
		(
			new SelectedObjectListener()
			{
				public void selectedObjectChanged(Object previous, Object next)
				{
					// Clearing the user selection empties the list instead of leaving the previous
					// user's roles on screen.
					if (next==null) model.setEmptyFilter();
					else model.setFilter(Queries.refAccess(DesignerUserRoles.this.pool(),"user",(OmeaObjectId)next));
				}
			}
		);

		return model;
	}

	private Selector createFilteredListSelector(final Selector userSelector)
	{
		OmeaObjectSetModel set=createFilteredModel(userSelector);
		ObjectContentModel<OmeaObjectId> content=getContent();

		// Sorts the filtered roles in ascending order by the "title" slot, which is the systemId.
		ObjectListModel list=(ObjectListModel)new SetBasedListModel<OmeaObjectId>
		(
			(ObjectSetModel)set,(torn.omea.gui.models.ObjectFunctionModel)content.extractSlot("title"),Comparators.default_ascending
		);

		CommonList jList=new CommonList(SwingModels.createList(list,content));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[]{content}));

		// The list and content transfer models are merged so that the scroll-pane border and
		// showTransferErrors track the loading state and errors of both together.
		ObjectTransferModel allTransfers= OmeaModels.compoundTransferModels(new ObjectTransferModel[]{list,content});

		JLabel header=new JLabel(lang("title"));
		header.setHorizontalAlignment(JLabel.CENTER);

		Object[] refreshActions={ActionBuilder.defaultRefreshAction((ObjectSetModel)set)};
		JPanel top=Swing.borderHorizontal(2,null,header,Swing.toolBar(false,false,refreshActions));
		top.setPreferredSize(new Dimension(26,26));

		ListSelector selector=new ListSelector
		(
			jList,Swing.borderVertical
			(
				2,top,new ObjectTransferBorder(new JScrollPane(jList),allTransfers),null
			),
			list,(ObjectSetModel)set
		);

		Messages.showTransferErrors(selector.getPane(),allTransfers);
		selector.setAutoSelectionEnabled(false);

		// The factory calls createForm(false) by reflection through its method name, so renaming
		// createForm or changing its parameters breaks role creation without a compile error.
		Factory formFactory=
			Dynamic.factory(new MethodInvocation(this,"createForm"),new Object[]{Boolean.FALSE});

		Action deleteAction=
			ActionBuilder.action_delete_selected(selector,environment,actionLocale());
		Action createAction=
			ActionBuilder.action_create_form
			(
				selector,type(),environment,formFactory,
				new OmeaObjectSetup()
				{
					public void performAction(OmeaObject object) throws OmeaException
					{
						// Reads the user selector when the action runs rather than when the pane
						// is built, so the new role is attached to the user selected at that
						// moment.
						object.setReference("user",(OmeaObjectId)userSelector.getSelectedItem());
					}
				},
				actionLocale()
			);

		// The create action is enabled only while a user is selected, so the setup above has a
		// user to reference.
		ActionBuilder.enableWhenItemSelected(userSelector,createAction);

		Object[] actions={createAction,deleteAction};
		// The create and delete toolbar goes into the WEST slot of the header strip, which already
		// holds the title and the refresh toolbar.
		top.add(Swing.toolBar(false,false,actions),BorderLayout.WEST);

		return selector;
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public Form createForm(boolean edition)
	{
		// The assertion is checked only when assertions are enabled; otherwise an edition argument
		// of true still builds this same creation form.
		assert !edition;// only creation is supported
		StandardForm form=new StandardForm(new FlowFormLayout());
		// The field suggests the known role names from DesignerRoles.ALL as choices, and the two
		// validators below reject an empty value and any value longer than 20 characters.
		form.addStringField("systemId",lang("name"),DataModels.createListModel(DesignerRoles.ALL),null,JTextField.LEFT);
		form.addFieldValidator("systemId", FieldValidators.notNull());
		form.addFieldValidator("systemId", FieldValidators.maxChars(20));
		return form;
	}

	public Selector createSelectionPane(Selector userSelector)
	{
		return createFilteredListSelector(userSelector);
	}

	private ActionLocale actionLocale=null;

	/**
	 * Created on first use and cached; the locale is keyed by the type name "designer-roles".
	 */
	private ActionLocale actionLocale()
	{
		if (actionLocale==null)
		{
			actionLocale=new DefaultActionLocale(type());
		}

		return actionLocale;
	}
}

/*
 * Manages "globals" objects, which are named entries carrying a value, a default value and a
 * description, in a table pane with refresh, create, edit and delete actions. createSelectionPane
 * builds a table over every object in the pool, sorted and keyed by the object key shown as
 * "name". Creation goes through one reused modal CreateParameterFrame. It creates an object whose
 * id comes from the typed name, copies the form fields into it, commits the shared local context
 * and selects the new row. Editing uses createForm(true), which drops the name field because the
 * name is the object's key.
 */
package solvitix.types;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

import solvitix.project.PalioEnvironment;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.CommonTable;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FlowFormLayout;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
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
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.util.Function;
import torn.util.VetoException;

public class Globals
{
	public static final String TYPE="globals";

	private final PalioEnvironment environment;
	public Globals(PalioEnvironment environment) { this.environment=environment; }

	public OmeaContext context() { return environment.context(); }

	public SimplePool pool() { return (SimplePool)environment.pool(Globals.TYPE); }

	private DefaultContentModel createContent(OmeaObjectSetModel items)
	{
		// The converter is built from the given set but the content space comes from pool(), so
		// the set must belong to the globals pool for the two to agree.
		assert items.getPool().getId().equals(Globals.TYPE);

		OmeaToObjectFunctionConverter converter=Functions.converter(items,context());
		DefaultContentModel<OmeaObjectId> content=new DefaultContentModel<OmeaObjectId>
		(Spaces.omeaPool(pool()));

		// "name" is the object's key, not a stored attribute; the other three slots read
		// attributes with the same names as the table columns.
		content.add("name",converter.key());
		content.add("value",converter.attribute("value"));
		content.add("default_value",converter.attribute("default_value"));
		content.add("description",converter.attribute("description"));

		return content;
	}

	private Selector createFilteredListSelector()
	{
		// Unlike the filtered role lists, this set holds every object in the globals pool.
		OmeaObjectSetModel set=new SimpleSetModel(context(),Queries.all(pool()));
		ObjectContentModel content=createContent(set);

		//noinspection unchecked
		ObjectListModel list=(ObjectListModel)new SetBasedListModel<OmeaObjectId>
		(
			(ObjectSetModel)set,content.extractSlot("name"),Comparators.default_ascending
		);

		ColumnsConfiguration columns=new ColumnsConfiguration
		(
			new ColumnsConfiguration.Column[]
			{
				new ColumnsConfiguration.Column
				("name", CommonsLanguage.getText("generics.name")),
				new ColumnsConfiguration.Column
				("value", CommonsLanguage.getText("generics.value")),
				new ColumnsConfiguration.Column
				("default_value", CommonsLanguage.getText("generics.default_value")),
				new ColumnsConfiguration.Column
				("description", CommonsLanguage.getText("generics.description"))
			}
		);

		CommonTable jTable=new CommonTable(list,content,columns);
		ObjectTransferModel allTransfers= OmeaModels.compoundTransferModels(new ObjectTransferModel[]{list,content});

		JLabel header=new JLabel(Language.getText("globals.title"));
		header.setHorizontalAlignment(JLabel.CENTER);

		Object[] refreshActions={ActionBuilder.defaultRefreshAction((ObjectSetModel)set)};
		JPanel top=Swing.borderHorizontal(2,null,header,Swing.toolBar(false,false,refreshActions));
		top.setPreferredSize(new Dimension(26,26));

		TableSelector selector=new TableSelector
		(
			jTable,Swing.borderVertical
			(
				2,top, new ObjectTransferBorder(new JScrollPane(jTable),allTransfers), null
			),
			list,(ObjectSetModel)set
		);

		Messages.showTransferErrors(selector.getPane(),allTransfers);
		selector.setAutoSelectionEnabled(false);

		Action deleteAction=
			ActionBuilder.action_delete_selected(selector,environment,actionLocale());
		// Creation uses the custom Handler rather than a generic create-form action, because the
		// new object's identity must be derived from the name typed into the form.
		Action createAction=
			ActionBuilder.action_create(selector,create_form(selector),actionLocale());
		Action editAction=
			ActionBuilder.action_edit_form
			(
				selector,TYPE,environment,Dynamic.factory(new MethodInvocation(this,"createForm"),new Object[]{Boolean.TRUE}),actionLocale()
			);
		Object[] actions={createAction,deleteAction,editAction};
		top.add(Swing.toolBar(false,false,actions),BorderLayout.WEST);

		return selector;
	}


	@SuppressWarnings({"UnusedDeclaration"})
	public Form createForm(boolean edition)
	{
		StandardForm form=new StandardForm(new FlowFormLayout());

		// The name field appears only on creation, because performAction turns the name into the
		// object id and the edit form has no way to change it.
		if (!edition)
		{
			FormUtils.addStringField(form,"name", CommonsLanguage.getText("generics.name"),true,50);
			form.nextLine();
		}

		FormUtils.addStringField(form,"value",
			CommonsLanguage.getText("generics.value"),false,200);
		form.nextLine();

		FormUtils.addStringField(form,"default_value",
			CommonsLanguage.getText("generics.default_value"),false,200);
		form.nextLine();

		FormUtils.addTextAreaField(form,"description",
			CommonsLanguage.getText("generics.description"),false,500);
		form.nextLine();

		return form;
	}

	public Selector createSelectionPane()
	{
		return createFilteredListSelector();
	}

	private ActionLocale actionLocale=null;

	private ActionLocale actionLocale()
	{
		if (actionLocale==null)
		{
			actionLocale=new DefaultActionLocale(Globals.TYPE);
		}

		return actionLocale;
	}

	public Function create_form(final Selector selector)
	{
		// opens (and reuses) a single creation window
		class Handler extends Function implements Factory
		{
			/**
			 * Passing the handler itself as the factory makes the window manager call createObject
			 * to build the frame, and reuse one window instead of opening a new frame on each
			 * invoke.
			 */
			final WindowPopupProxy popupProxy=WindowPopupManager.reuseOneWindow(this);

			public Handler()
			{
				super(0);
			}

			public Object invoke()
			{
				popupProxy.popupWindow();
				return null;
			}

			public Object createObject()
			{
				return new CreateParameterFrame(selector.getPane(),selector);
			}
		}

		return new Handler();
	}


	private class CreateParameterFrame extends StandardFormFrame
	{
		private final Selector selector;
		private final Form form;

		public CreateParameterFrame(Component parent,final Selector selector)
		{
			super (Globals.this.actionLocale().creation(),75);
			this.selector=selector;
			// Each frame builds its creation form once, and createForm() below returns that same
			// instance every time it is asked.
			this.form=Globals.this.createForm(false);

			setModal(true);
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();

			// When the table sits inside a scroll pane, the dialog is centred on the visible
			// viewport rather than on the full scrolled table.
			if (parent.getParent() instanceof JViewport) parent=parent.getParent();
			GUIUtils.centerOn(this,parent);
		}

		protected Form createForm()
		{
			return form;
		}

		protected boolean performAction()
		{
			try
			{
				String name=(String)getForm().getField("name");
				// The object is created in the shared local context with an id taken from the
				// typed name; it is made permanent, filled from the form and then committed.
				OmeaObject newObject=environment.sharedLocalContext().newTransitoryObject
				(
					Queries.is(pool().getObjectId(name))
				);
				newObject.makePermanent();
				DataTransfer.exportDataToObject(newObject,getForm());
				environment.sharedLocalContext().commitChanges();
				close();

				// Selection can be vetoed, but by then the object is already committed and the
				// frame closed, so a veto is ignored and creation still counts as successful.
				try { selector.setSelectedItem(newObject.getId()); }
				catch (VetoException ex) { }

				return true;
			}
			catch (OmeaException ex)
			{
				// Any failure discards all pending changes in the shared local context and shows
				// the error, and returning false keeps the frame open so the user can correct the
				// input.
				environment.sharedLocalContext().cancelChanges();
				Messages.showErrorMessage(ex);
				return false;
			}
		}
	}
}

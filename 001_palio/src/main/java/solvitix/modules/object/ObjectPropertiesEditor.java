/*
 * A Swing panel for editing an object's attributes in a form, with a list below it of the pages
 * and tasks that refer to that object. The constructor builds the form and wraps it in an inner
 * Bridge, which it registers with the edit context. It also builds two set models that start with
 * no filter. When Bridge.setContent receives data, it fills and enables the form and points both
 * set filters at the edited id. Each form change fires a content-changed event. startEditing and
 * stopEditing hand the bridge to the edit context, and dispose unregisters it.
 */
package solvitix.modules.object;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import solvitix.main.Navigation;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.Data;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;
import palio.services.designer.PalioMetaData;

import torn.editor.context.AbstractEditor;
import torn.editor.context.EditContext;
import torn.editor.context.StorageException;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.CompoundListModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.swing.SwingModels;
import torn.util.Disposable;

public class ObjectPropertiesEditor extends JPanel implements Editor, Disposable
	{
	private EditContext editContext;
	private final Bridge bridge;
	private Object editedItemID;

	private final SimpleSetModel pages, tasks;

	public ObjectPropertiesEditor(final PalioEnvironment context, EditContext editContext)
		{
		super(new BorderLayout());
		this.editContext= editContext;

		// Form
		final Form form= createAttributesForm(context, false);
		bridge= new Bridge(form);
		editContext.register(bridge);

		// Both sets start from Queries.none over their pool, so the reference list shows nothing
		// until setContent installs a filter.
		pages= new SimpleSetModel(context.context(), Queries.none(PalioMetaData.getInstance().getPool("pages")));
		tasks= new SimpleSetModel(context.context(), Queries.none(PalioMetaData.getInstance().getPool("tasks")));
		ObjectListModel<OmeaObjectId> pageList= new SetBasedListModel(pages, context.pages().getContent().extractSlot("title"), Comparators.default_ascending);
		ObjectListModel<OmeaObjectId> taskList= new SetBasedListModel(tasks, context.tasks().getContent().extractSlot("title"), Comparators.default_ascending);
		// Pages and tasks are merged into one list model, and each part is sorted ascending by its
		// title slot.
		CompoundListModel<OmeaObjectId> list= new CompoundListModel(new ObjectListModel [] { pageList, taskList });

		final CommonList jList= new CommonList(SwingModels.createList(list, null));
		jList.setCellRenderer(context.listCellRenderer());
		// The list's transfer model is combined with the page and task content stores, so the
		// border and the error display below use one shared model.
		final ObjectTransferModel allTransfers= OmeaModels.compoundTransferModels(new ObjectTransferModel [] { (ObjectTransferModel) list, context.pages().getContent(), context.tasks().getContent() });

		final ListSelector refersSelector= new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), list, null);
		// Configure popups
		refersSelector.setPopupHandler(new SelectorPopupHandler()
			{
			// Only OmeaObjectId entries navigate on double-click; any other object is ignored.
			public void performDoubleClick(final Object object)
				{
				if (object instanceof OmeaObjectId)
					Navigation.showItem((Session) context.getSession(), (OmeaObjectId) object);
				}
			});
		JLabel header= new JLabel(Language.getText("objects.refers-to"));
		header.setHorizontalAlignment(SwingConstants.CENTER);

		// Building panel
		add(form.getPane(), BorderLayout.NORTH);
		Messages.showTransferErrors(this, allTransfers);
		add(Swing.borderVertical(2, header, refersSelector.getPane(), null), BorderLayout.CENTER);
		}


	/**
	 * Adapts the form to the edit context: it reports the edited id and form data, accepts loaded
	 * content, and turns form edits into content-changed events.
	 */
	final class Bridge extends AbstractEditor implements FormListener
		{
		final Form form;

		Bridge(Form form)
			{
			this.form= form;
			// The form stays disabled until setContent supplies non-null content.
			form.setEnabled(false);
			form.addFormListener(this);
			}

		public String getContentType()
			{ return("PROPERTIES"); }

		public Object getEditedItem()
			{ return editedItemID; }

		/**
		 * Each call wraps the current form state in a new Data object.
		 */
		public Object getContent()
			{ return new Data(form); }

		public void clearContent()
			{
			// Runs only while an item is being edited, so repeated clears do nothing.
			if (editedItemID != null)
				{
				editedItemID= null;
				form.clear();
				form.setEnabled(false);
				pages.setEmptyFilter();
				tasks.setEmptyFilter();
				}
			}

		public void setContent(Object itemID, Object newContent)
			{
			// The id is stored even when the content is null. Non-null content must be Data, and
			// the id must be an OmeaObjectId.
			editedItemID= itemID;
			if (newContent != null)
				{
				form.importData((Data) newContent);
				form.setEnabled(true);
				// Pages are matched through their body reference and tasks through their object
				// reference, both compared to the edited id.
				pages.setFilter(Queries.refAccess(PalioMetaData.getInstance().getPool("pages"), "body", (OmeaObjectId) itemID));
				tasks.setFilter(Queries.refAccess(PalioMetaData.getInstance().getPool("tasks"), "object", (OmeaObjectId) itemID));
				}
			else
				{
				form.clear();
				form.setEnabled(false);
				pages.setEmptyFilter();
				tasks.setEmptyFilter();
				}
			}

		public void fieldAdded(FormEvent formEvent)
			{}

		/**
		 * Every form edit is reported, which marks the bridge's content as changed.
		 */
		public void dataChanged(FormEvent e)
			{ fireContentChanged(); }
		}


	/**
	 * With createUsage true the type field is hidden; with false it is a user choice.
	 */
	public static Form createAttributesForm(final PalioEnvironment context, boolean createUsage)
		{
		StandardForm form= new StandardForm();
		if (createUsage)
			form.addInvisibleField("type");
		else context.types().addChoiceField(form, "type", Language.getText("types.single"), true);
		context.objectTypes().addChoiceField(form, "object-type", Language.getText("objects.object-type"));
		form.addStringField("name", CommonsLanguage.getText("generics.name"), 2);
		form.addStringField("code", CommonsLanguage.getText("generics.code"), 2);
		form.addTextAreaField("description", CommonsLanguage.getText("generics.description"), 6, 1152);
		form.addYesNoField("compression", Language.getText("objects.compression"));
		form.addBevelSeparator();
		form.getPane().setBorder(Borders.empty4Pixels);
		// Name and code are required and capped at 100 and 256 characters. The description is
		// capped at 1000 characters, and the object type is required.
		form.addFieldValidator("name", FieldValidators.notNull());
		form.addFieldValidator("name", FieldValidators.maxChars(100));
		form.addFieldValidator("code", FieldValidators.notNull());
		form.addFieldValidator("code", FieldValidators.maxChars(256));
		form.addFieldValidator("description", FieldValidators.maxChars(1000));
		form.addFieldValidator("object-type", FieldValidators.notNull());
		return(form);
		}


	public void dispose()
		{ editContext.unregister(bridge); }

	/**
	 * Does nothing, because the form keeps no pending state outside the bridge.
	 */
	public void cancelEditing()
		{}

	public Component getPane()
		{ return this; }

	public void startEditing(Object item)
		{
		try
			{ editContext.setEditedItem(bridge, item); }
		catch(StorageException e)
			{ editContext.clearEditedItem(bridge);
			Messages.showErrorMessage(e); }
		}

	public void stopEditing()
		{ editContext.clearEditedItem(bridge); }
	}

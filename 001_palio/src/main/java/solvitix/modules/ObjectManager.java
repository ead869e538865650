/*
 * Lets the user pick an object type and then an object of that type, and edit that object's
 * properties and content in a two-tab editor. Unsaved changes are tracked by one ObjectEditContext
 * that the selector, both editors, the finder and the toolbar features all share. The save and
 * cancel actions are enabled from that context's state, and they call it to store or revoke
 * changes. Importing reads records from a file into a single transaction, which is committed only
 * if every record is accepted. Navigation requests from other modules, from browse links in the
 * editor and from search results all end up selecting an item in the cascade selector.
 */
package solvitix.modules;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.editor.ObjectContentEditor;
import solvitix.editor.features.BrowseObjectByCode;
import solvitix.gui.GenericComponents;
import solvitix.gui.SmartTabbedPane;
import solvitix.main.Module;
import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.modules.object.EditorHistoryFeature;
import solvitix.modules.object.FavoriteObjectsFastAccess;
import solvitix.modules.object.ModifiedObjectsFastAccess;
import solvitix.modules.object.ObjectEditContext;
import solvitix.modules.object.ObjectModificationRendering;
import solvitix.modules.object.ObjectPropertiesEditor;
import solvitix.parts.FunctionParts;
import solvitix.parts.MediaParts;
import solvitix.parts.ObjectParts;
import solvitix.parts.PageParts;
import solvitix.parts.TextInsertable;
import solvitix.project.Session;
import solvitix.tools.export.ExportUtils;
import solvitix.tools.export.ObjectExporter;
import solvitix.tools.export.Record;
import solvitix.tools.export.RecordConsumer;
import solvitix.tools.relgraph.ObjectRelationshipTools;
import solvitix.tools.search.ObjectsFinder;
import solvitix.util.DescriptionResolver;
import solvitix.util.FileOperation;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;
import palio.application.util.Navigable;
import palio.services.designer.PalioMetaData;

import torn.delegate.SelectionDelegate;
import torn.dynamic.Dynamic;
import torn.dynamic.Factory;
import torn.dynamic.MethodInvocation;
import torn.dynamic.StaticInvocation;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.gui.JRadioGroup;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.FlatSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.FileFormatException;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.ValidationException;
import torn.util.VetoException;

/**
 * PALIO SolviTix module that provides objects management. It allows
 * to select objects by types, shows properties and content of the
 * selected object, allows to edit both and provides action to search
 * (find) whole set of objects.
 *
 */


public class ObjectManager extends Module implements Navigable

    {
    // One object type is selected and objects displayed are those
    // of only that type.

    private final SimpleSetModel visibleObjects;
    /**
     * Master half of the cascade: its current type decides which objects are listed, and it also
     * seeds the type field of new-object forms and of the import dialog.
     */
    private final Selector objectTypeSelector;

    /**
     * Two step selector to select object type and object.
     *
     */

    private final CascadeSelector scriptSelector;

    /**
     * This is used by module to display and manage contents of the
     * current object.
     *
     */

    private final Editor contentPropertiesEditor;

    /**
     * Returns content editor used in module.
     *
     */

    public ObjectContentEditor getContentEditor() { return contentEditor; }

    /**
     * Final, yet assigned in the constructor through a chained assignment with a same-named local
     * variable.
     */
    private final ObjectContentEditor contentEditor;

    /**
     * For properties management.
     *
     */

    private final ObjectPropertiesEditor propertiesEditor;

    /**
     * Handles modification states and storage of changes.
     *
     */

    private final ObjectEditContext editContext;

    /**
     * Field initializers run before the constructor body, so this handler already exists when the
     * constructor passes it to ObjectEditContext. The editor fields it uses are only read when a
     * storage error is reported.
     */
    private final StorageErrorHandler storageErrorHandler = new StorageErrorHandler()
        {
        // The item, content type and exception are ignored; the only reaction is to end editing in
        // both editors, and the error is not shown here.
        public void handleStorageError(Object itemID, String contentType, StorageException ex)
            {
            contentEditor.stopEditing();
            propertiesEditor.stopEditing();
            }
        };

    /**
     * Built in the constructor around the content editor's text insertion target, then shared by
     * the Insert menu, the toolbar and the content editor itself.
     */
    private final FunctionParts action_insertFunction;
    private final ObjectParts action_insertObject;
    private final MediaParts action_insertMedia;
    private final PageParts action_insertPage;

	/**
	 * The factory names the inner class by its binary name with '$' and passes this as the sole
	 * argument, because a non-static inner class's constructor takes the enclosing instance as a
	 * hidden first parameter.
	 */
	private final Action action_importObjects = new GenericAction(
		Language.getText("objects.import.name"),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
		WindowPopupManager.invocation_createSingleWindow(Dynamic.factory(
            "solvitix.modules.ObjectManager$ImportFrame",
            new Object[] {this})));

	/**
	 * In this and the following actions the target method is given only as a string, so the
	 * compiler does not check it against the public methods of this class.
	 */
	private final Action action_showReferencedObjects = new GenericAction(
		Language.getText("objects.show-referenced-objects"),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
		new MethodInvocation(this, "showReferencedObjects"));

	private final Action action_showRefereeObjects = new GenericAction(
		Language.getText("objects.show-referee-objects"),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
		new MethodInvocation(this, "showRefereeObjects"));

	private final Action action_showFullReferenceGraph = new GenericAction(
		Language.getText("objects.show-full-reference-graph"),
		new MethodInvocation(this, "showFullReferenceGraph"));

	private final Action action_showPartialReferenceGraph = new GenericAction(
		Language.getText("objects.show-partial-reference-graph"),
		new MethodInvocation(this, "showPartialReferenceGraph"));

	private final Action action_exportCurrentObject = new GenericAction(
		Language.getText("objects.export-current-object"),
		new MethodInvocation(this, "exportCurrentObject"));

	private final Action action_exportSelectedObjects = new GenericAction(
		Language.getText("objects.export-selected-objects"),
		new MethodInvocation(this, "exportSelectedObjects"));

	/**
	 * Public, with Ctrl+O as accelerator. The finder window is only created when the action fires.
	 */
	public final Action action_findObjects = new GenericAction(
		Language.getText("objects.find-objects"),
		new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/search-in-database.gif")),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/search-in-database.gif")),
		new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_MASK)),
		WindowPopupManager.invocation_createSingleWindow(new Factory()
			{
			// Runs after construction, so editContext and objectSelectionHandler are already set.
			// Passing the selection delegate makes a choice in the finder select that object in
			// this module.
			public Object createObject()
				{
				ObjectsFinder frame = new ObjectsFinder(session, editContext);
				frame.setParentFrame(getFrame());
				frame.setSelectionDelegate(objectSelectionHandler);
				return frame;
				}
			}));


	/**
	 * The selected item is cast to OmeaObjectId; the constructor ties this action to the selector
	 * so that it is enabled only while an item is selected.
	 */
	public void exportCurrentObject()
		{ ObjectExporter.exportObject(getFrame(), session.palio().context(), (OmeaObjectId)scriptSelector.getSelectedItem()); }

	/**
	 * Exports every item selected in the cascade, not just the current one.
	 */
	public void exportSelectedObjects()
		{ ObjectExporter.exportObjects(getFrame(), session.palio().context(), scriptSelector.getSelectedItems()); }


	/**
	 * Frame configuring the objects import operation.
	 *
	 */

	public final class ImportFrame extends CommonFrame
		{
		/**
		 * Index 0 means modify the existing object on an id collision, and index 1 means create it
		 * under a different number; ok() only tests for index 0.
		 */
		JRadioGroup collisionResolutionChoice;
		StandardForm form;


		/**
		 * Modal and parented to the module's frame; it is sized to its contents and centered on
		 * screen after the components are built.
		 */
		public ImportFrame()
			{
			super(Language.getText("objects.import.title"));
			setModal(true);
			setParentFrame(ObjectManager.this.getFrame());

			setupFrame();
			pack();
			GUIUtils.centerOnScreen(this);
			}


		/**
		 * Lays out the collision choice above the type form, with OK and Close buttons below.
		 */
		private void setupFrame()
			{
			collisionResolutionChoice = new JRadioGroup(
				Language.getText("objects.import.in-case-of-conflict"),
				new Object[] { Language.getText("objects.import.modyfy-existing"),
							   Language.getText("objects.import.create-with-different-number")});

			form = new StandardForm();
			form.addBevelSeparator();

			// The type field is required through the notNull validator, so ok() refuses to proceed
			// without a type.
			session.palio().types().addChoiceField(form, "type",
				Language.getText("types.single"), true);

            form.addFieldValidator("type", FieldValidators.notNull());

			ButtonPane buttonBar = GUIUtils.createButtonBar(true,
				new Object[] {createOkButton(), createCloseButton()});
			buttonBar.setAllButtonsHaveEqualSize(true);
			buttonBar.setBorder(Borders.empty6Pixels);

			JPanel pane = new JPanel(new BorderLayout());
			pane.add(collisionResolutionChoice,	BorderLayout.NORTH);
			pane.add(form.getPane(), BorderLayout.CENTER);
			pane.add(buttonBar, BorderLayout.SOUTH);
			pane.setBorder(Borders.empty4Pixels);
			setContentPane(pane);
			}


		/**
		 * Validation comes first; a ValidationException shows a message and leaves the dialog
		 * open. On success the values are read, and the dialog is closed before importObjects
		 * runs, so the file handling and any error messages appear after the modal frame is gone.
		 */
		public void ok()
			{
			try
				{
				form.validateContents();
				OmeaObjectId objectType = (OmeaObjectId)form.getField("type");
				boolean modifyExisitingOnCollision = collisionResolutionChoice.getSelectedIndex() == 0;
				close();
				importObjects(objectType, modifyExisitingOnCollision);
				}
			catch (ValidationException ex)
				{ Messages.showErrorMessage(ex); }
			}


		/**
		 * Preselects the type currently chosen in the module's type selector each time the frame
		 * is shown. If no type is selected the field is left null, and the validator then rejects
		 * OK.
		 */
		protected void frameWasShown()
			{
			super.frameWasShown();
			form.setField("type", objectTypeSelector.getSelectedItem());
			}
		}

	/**
	 * Sentinel compared by identity in importObjects. It tells a finished load apart from an
	 * exception returned by the load operation.
	 */
	private static final Exception SUCCESS = new Exception();


	/**
	 * All records are written in one TransactionContext. The listener collects errors raised
	 * during safepoints, and the existing object ids are read once before any record is consumed.
	 * Every record's object is given the type chosen in the dialog, not a type from the file.
	 */
	private void importObjects(final OmeaObjectId objectType, final boolean modifyExisitingOnCollision)
		{
		TransactionContext transaction = new TransactionContext(session.palio().context());
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		transaction.addEditableContextListener(errors);

		try
			{
			final SimplePool objects = (SimplePool)session.palio().pool("objects");
			final SimplePool objectsContent = (SimplePool)session.palio().pool("object tags");
			// The snapshot of existing ids is taken from the database state at the start of the
			// transaction; ids created while importing are not added to it.
			QueryResult allObjects = transaction.select(Queries.all(objects));

			final HashSet allIds = new HashSet();
			// Only built when colliding records are to get new numbers; it maps an old key to the
			// key of the object created in its place.
			final HashMap idMapping = modifyExisitingOnCollision? null : new HashMap();

			while (allObjects.hasNext())
				allIds.add(allObjects.next().getId());

			final RecordConsumer recordConsumer = new RecordConsumer()
				{
				public void consumeRecord(Record record)
					throws OmeaException, FileFormatException
					{
					// Records of type "sticky notes" are skipped without any check.
					if (record.getType().equals("sticky notes"))
						return;
					
					// The fields id, name, code, tag and object-type are required, and a missing
					// one aborts the whole import with a FileFormatException. description may be
					// absent, in which case a null attribute is stored.
					String id = record.getFieldValue("id");
					if (id == null)
						throw new FileFormatException("Missing field in record data : id");

					String name = record.getFieldValue("name");
					if (name == null)
						throw new FileFormatException("Missing field in record data : name");

					String description = record.getFieldValue("description");
					String code = record.getFieldValue("code");
					if (code == null)
						throw new FileFormatException("Missing field in record data : code");

					String tag = record.getFieldValue("tag");
					if (tag == null)
						throw new FileFormatException("Missing field in record data : tag");

					String objectTypeId = record.getFieldValue("object-type");
					if (objectTypeId == null)
						throw new FileFormatException("Missing field in record data : object-type");

					SimplePool.Id key;

					// new Long(String) throws NumberFormatException for non-numeric text, and it
					// is turned into a format error naming the field.
					try
						{ key = objects.getObjectId(new Long(id)); }
					catch (NumberFormatException ex)
						{ throw new FileFormatException("Bad format of field : id"); }

					SimplePool.Id objectTypeKey;

					try
						{ objectTypeKey = PalioMetaData.objectTypes().getObjectId(new Long(objectTypeId)); }
					catch (NumberFormatException ex)
						{ throw new FileFormatException("Bad format of field : object-type"); }

					OmeaObject object;

					// There are three cases. If the id exists and existing objects may be
					// modified, that object is edited. If it exists and they may not, a new object
					// with a fresh id is created, for example record 42 becomes new key N with
					// 42→N recorded, and key switches to N so the content goes to N as well. If
					// the id does not exist, a new object is created with exactly this key.
					if (allIds.contains(key))
						if (modifyExisitingOnCollision)
							object = transaction.getEditable(key);
						else
							{
							object = transaction.newTransitoryObject(Queries.all(objects));
							idMapping.put(key.getKey(), ((SimplePool.Id)object.getId()).getKey());
							key = (SimplePool.Id)object.getId();
							}
					else
						object = transaction.newTransitoryObject(Queries.is(key));

					// Objects made by newTransitoryObject are made permanent here, so that the
					// commit stores them.
					if (!object.isPermanent())
						object.makePermanent();

					object.setReference("type", objectType);
					object.setAttribute("code", code);
					object.setAttribute("name", name);
					object.setAttribute("description", description);
					object.setReference("object-type", objectTypeKey);

					// Errors reported while the safepoint runs reach the listener rather than the
					// caller. Rethrowing the last one stops the consumer, which aborts the whole
					// import and leads to a rollback.
					transaction.safepoint();

					// If an error occured during safepoint call, it rethrows this error
					if (errors.getLastError() != null)
						throw errors.getLastError();

					// The content row is looked up in the "object tags" pool by the same numeric
					// key as the object, after the safepoint has gone through without errors.
					OmeaObject objectContent = transaction.getEditable(objectsContent.getObjectId(key.getKey()));
					objectContent.setAttribute("content", tag);
					}
				};

			// Any exception from importRecords, including the consumer's format and Omea errors,
			// is returned instead of thrown, so that it can be rethrown below inside the try that
			// rolls back.
			Exception error =
                (Exception)FileOperation.performFileOperation(getFrame(),
                    new FileOperation.FileLoadOperation()
                        {
                        public Object perform(InputStream stream, File fileName)
                            {
                            try
                                { ExportUtils.importRecords(stream, recordConsumer); }
                            catch (Exception ex)
                                { return ex; }

                            return SUCCESS;
                            }
                        });

			// Commit happens only on the SUCCESS sentinel. A returned exception is rethrown and
			// rolled back below, and a null result leads to neither commit nor rethrow.
			if (error == SUCCESS)
				transaction.commit();
			else if (error != null)
				throw error;
			}
		catch (RuntimeException ex)
			{
			transaction.rollback();
			throw ex;
			}
		catch (Exception ex)
			{
			transaction.rollback();
			Messages.showErrorMessage(ex);
			return;
			}
		finally
			{ transaction.removeEditableContextListener(errors); }
		}


	/**
	 * Shared by the finder window and the relationship tools, so that their picks select the
	 * object here. A veto, for example from the selector refusing to change, is silently ignored.
	 */
	private SelectionDelegate objectSelectionHandler = new SelectionDelegate()
		{
		/**
		 * Tries to choose object specified by id for the editor.
		 *
		 * @param item identifier of the object
		 */

		public void objectSelected(Object item)
			{
			try { scriptSelector.setSelectedItem(item); }
			catch (VetoException ex) {}
			}
		};


	/**
	 * The order of construction matters. createObjectSelector reads objectTypeSelector,
	 * visibleObjects and editContext. The content editor needs the selector and the edit context.
	 * createObjectEditor needs both editors, and the part actions need the content editor's
	 * insertion target. installActionUpdater registers with both editContext and scriptSelector,
	 * so it must run after them.
	 */
	public ObjectManager(Session context)
		{
		super(context, "OBJECT_MANAGER", Language.getText("objects.module-title"));

        ObjectContentEditor contentEditor;

		objectTypeSelector = context.palio().types().createSelector();
		// The listed set starts empty, because Queries.none matches no object of the "objects"
		// pool.
		visibleObjects = new SimpleSetModel(context.palio().context(), Queries.none(context.palio().pool("objects")));
        editContext = new ObjectEditContext(context, storageErrorHandler);

		scriptSelector = createObjectSelector();
        ActionBuilder.enableWhenItemSelected(scriptSelector, action_exportCurrentObject);

        disposables.add(editContext);

        // browseRequestHandler, declared further down, is already set here because every field
        // initializer runs before the constructor body, whatever its textual position.
        contentEditor = this.contentEditor = new ObjectContentEditor(
            context, scriptSelector, editContext, createDescriptionResolver(), browseRequestHandler);

        disposables.add(contentEditor);
        
		propertiesEditor = new ObjectPropertiesEditor(context.palio(), editContext);
        disposables.add(propertiesEditor);

		contentPropertiesEditor = createObjectEditor();

		TextInsertable textInsertionTarget = contentEditor.textInsertionTarget();

		action_insertFunction = new FunctionParts(context, textInsertionTarget);
		action_insertObject = new ObjectParts(context, textInsertionTarget);
		action_insertMedia = new MediaParts(context, textInsertionTarget);
		action_insertPage = new PageParts(context, textInsertionTarget);

		contentEditor.setInsertPartActions(
			new Action[] { action_insertFunction, action_insertObject,
			               action_insertMedia, action_insertPage });

		// These actions act on the current selection, so they are disabled while nothing is
		// selected; the full reference graph action has no such tie.
		ActionBuilder.enableWhenItemSelected(scriptSelector, action_showReferencedObjects);
		ActionBuilder.enableWhenItemSelected(scriptSelector, action_showRefereeObjects);
		ActionBuilder.enableWhenItemSelected(scriptSelector, action_showPartialReferenceGraph);

        installActionUpdater();

        // Hands the edit context and selection handler to the relationship tools, so that their
        // windows can show modification state and select objects in this module.
        ObjectRelationshipTools.setModificationInfo(editContext);
		ObjectRelationshipTools.setSelectionDelegate(objectSelectionHandler);

        disposables.add(this.editContext);
        disposables.add(this.contentEditor);
        disposables.add(this.propertiesEditor);
		}

    /**
     * Resolves string codes to objects for browse requests that carry a code instead of an id.
     */
    private final BrowseObjectByCode browseObjectByCode = new BrowseObjectByCode(this);

    /**
     * For type "object", an OmeaObjectId is selected directly and any other id is cast to String
     * and treated as a code. For type "function", the id must be a String naming a function. Other
     * types are ignored.
     */
    private final BrowseRequestHandler browseRequestHandler = new BrowseRequestHandler()
        {
        public void browse(String type, Object id)
            {
            if ("object".equals(type))
                if (id instanceof OmeaObjectId)
                    try { scriptSelector.setSelectedItem(id); } catch (VetoException ex) {}
                else
                    browseObjectByCode.browse((String)id);
            else
                if ("function".equals(type))
                    action_insertFunction.browseFunction((String)id);
            }
        };

    /**
     * The returned resolver registers itself on the "objects" set in its constructor, so each call
     * adds another listener.
     */
    private DescriptionResolver createDescriptionResolver()
        {
        /**
         * Describes objects and functions, caching the description
         * of the last described object.
         *
         */

        class DefaultDescriber implements DescriptionResolver, ObjectSetListener
            {
            /**
             * A one-entry cache keyed by the id exactly as passed in, before any conversion to a
             * pool id.
             */
            private Object lastObjectId = null;
            private String lastObjectDescription = null;

            DefaultDescriber()
                {
                ObjectManager.this.session.palio().all("objects").addObjectSetListener(this);
                }

            /**
             * For "object", a repeated id returns the cached text. A new id is converted to a pool
             * id when needed and loaded; the result is its name, or a "no name : id" or "does not
             * exist : id" text. For example, describe("object", 7) twice loads object 7 only once,
             * unless the set changes in between.
             */
            public String describe(String type, Object id)
                {
                if ("object".equals(type))
                    if (id.equals(lastObjectId))
                        return lastObjectDescription;
                    else
                        {
                        lastObjectId = id;
                        lastObjectDescription = null;

                        if (!(id instanceof OmeaObjectId))
                            id = ((SimplePool)(ObjectManager.this.session.palio().pool("objects"))).getObjectId(id);

                        try
                            {
                            OmeaObject object = ObjectManager.this.session.palio().context().get((OmeaObjectId)id, false);
                            if (object != null)
                                {
                                String value = (String)object.getAttribute("name");
                                lastObjectDescription = value != null? value :
                                                        Language.getText("objects.no-name") + " : " + id;
                                }
                            else
                                lastObjectDescription = Language.getText("objects.does-not-exist") + " : " + id;
                            }
                        catch (OmeaException ex)
                            { lastObjectId = null; } // not kept: asked again next time

                        return lastObjectDescription;
                        }
                else
                    if ("function".equals(type))
                        {
                        FunctionInfo function =
                            FunctionManager.getFunctionManager(ObjectManager.this.session).
                                                getFunctionInfo((String)id);

                        if (function == null)
                            return Language.getText("functions.no-such-function");
                        else
                            return function.toolTipText();
                        }
                    else
                        return null;
                }

            /**
             * Any change, insertion or removal in the objects set clears the cached description,
             * so a renamed object is not described by its old name.
             */
            public void contentChanged()
                { invalidateCachedData(); }

            public void objectInserted(Object object)
                { invalidateCachedData(); }

            public void objectRemoved (Object object)
                { invalidateCachedData(); }

            void invalidateCachedData()
                {
                lastObjectId = null;
                lastObjectDescription = null;
                }
            }

        return new DefaultDescriber();
        }

	/**
	 * Creates selector used in this module to choose objects.
	 *
	 */

	public CascadeSelector createObjectSelector()
		{
		// Applied to the detail FlatSelector so that its list draws modified objects differently,
		// rendering column 0.
		Function baseSelectorSetup = new Function(1)
			{
			public Object invoke(Object arg)
				{
                // ObjectModificationRendering modifies drawing for
                // detail selector's list.
                ObjectModificationRendering.
                    install((FlatSelector)arg, editContext, new int[] { 0 });

                return null;
				}
			};

		// Prefills the form for a new object. It sets the selected type, a dotted code prefix
		// built from the type and its ancestors, compression on, and a default object-type.
		FormSetup formSetup = new FormSetup()
			{
			public void setupForm(Form form)
			  throws OmeaException
				{
				OmeaObjectId type = (OmeaObjectId)objectTypeSelector.getSelectedItem();
                form.setField("type", type);

                StringBuffer buffer = new StringBuffer(256);

                // Builds the dotted code prefix from the type and its parents
                for (;type != null; )
                    {
                    OmeaObject object = session.palio().context().get(type);
                    buffer.insert(0, '.').insert(0, object.getAttribute("code"));
                    type = object.getReference("parent");
                    }

                form.setField("code", buffer.toString());

                form.setField("compression", Boolean.TRUE);

                // The object type with key 1 is preselected only if it is among the existing
                // object types; otherwise the field keeps its default.
                OmeaObjectId defaultObjectTypeId = PalioMetaData.objectTypes().getObjectId(new Long(1L));

                if (session.palio().all("object-types").contains(defaultObjectTypeId))
                    form.setField("object-type", defaultObjectTypeId);
				}
			};

		// Type selector above the object table; the table's creation form comes from
		// ObjectPropertiesEditor.createAttributesForm(session.palio(), TRUE). The cascade handler
		// ties type changes to visibleObjects and registers its resources with disposables.
		return GenericComponents.createVerticallySplitCascadeSelector(
			objectTypeSelector,

			GenericComponents.createPalioTableSelectionPane(
				session.palio(), Language.getText("objects.module-title"), visibleObjects,
				Dynamic.factory(new StaticInvocation(ObjectPropertiesEditor.class,
								"createAttributesForm"), new Object[] { session.palio(), Boolean.TRUE }),
				formSetup,
				objectTypeSelector, baseSelectorSetup),

			GenericComponents.genericCascadeHandler(session.palio(), visibleObjects, disposables));
		}


	/**
	 * The selector goes beside the tabbed editor, with a split ratio of 0.3.
	 */
	public Container createContentPane()
		{ return GenericComponents.createSelectorEditorPane(scriptSelector, contentPropertiesEditor, 0.3f); }


	/**
	 * Focus goes to the detail (object) list, not to the type selector.
	 */
	public void	requestFocus()
		{ scriptSelector.getDetailtSelector().getControl().requestFocus(); }


	/**
	 * Two file actions are looked up by key in the content editor's ActionMap; "-" entries become
	 * separators.
	 */
	public Component[] createMenuBar()
		{
		ActionMap actionMap = contentEditor.getActionMap();

		return new Component[]
			{
			GUIUtils.createMenu(Language.getText("objects.single"),
				new Object[] { action_save, action_saveAll, "-",
							   action_cancelChanges, action_cancelAllChanges, "-",
							   setIcon(GUIUtils.createMenu(Language.getText("objects.export"),
							   		new Object[] { action_exportCurrentObject, action_exportSelectedObjects }),
					               ResourceManager.getIcon("small/blank.gif")),
					           action_importObjects, "-",
					           actionMap.get("export-content-to-file"),
					           actionMap.get("import-content-from-file") }),

			contentEditor.createEditMenu(Language.getText("objects.edition")),

			GUIUtils.createMenu(Language.getText("objects.searching"),
				CollectionUtils.join(contentEditor.getSearchActions(),
					new Object[] { "-", action_findObjects })),

			contentEditor.createCustomizeMenu(Language.getText("objects.customize")),

			GUIUtils.createMenu(Language.getText("objects.insert"),
				new Object[] { action_insertFunction, action_insertObject,
							   action_insertMedia, action_insertPage }),

			GUIUtils.createMenu(Language.getText("objects.tools"),
				new Object[] { action_showReferencedObjects, action_showRefereeObjects,
				               setIcon(GUIUtils.createMenu(Language.getText("objects.object-references"),
								new Object[] { action_showFullReferenceGraph, action_showPartialReferenceGraph }),
					            ResourceManager.getIcon("small/graph.gif")) })
			};
		}


	/**
	 * Returns the same menu so that an icon can be set inline inside a menu array.
	 */
	private static JMenu setIcon(JMenu menu, Icon icon)
		{
		menu.setIcon(icon);
		return menu;
		}


	/**
	 * Each fast-access feature gets the same "/gui/facilities" preference node and registers with
	 * disposables. They open items through browseRequestHandler, so they behave like editor browse
	 * links.
	 */
	public Component createToolBar()
		{
		Object[] toolBarData = new Object[]
			{  action_save, action_saveAll, "-", action_insertFunction,
			   action_insertObject, action_insertMedia, action_insertPage };

        JToolBar toolbar = Swing.toolBar(false, false, toolBarData);
        Preferences facilitiesPreferencesNode = Preferences.getGlobalInstance().node("/gui/facilities");

		EditorHistoryFeature.install(
			session, toolbar, scriptSelector, browseRequestHandler, facilitiesPreferencesNode, disposables);

        ModifiedObjectsFastAccess.install(
            session, toolbar, editContext, browseRequestHandler, facilitiesPreferencesNode, disposables);

		FavoriteObjectsFastAccess.install(
			session, toolbar, scriptSelector, browseRequestHandler, facilitiesPreferencesNode, disposables);

		return toolbar;
		}

	/**
	 * Action used to cancel (revoke) changes made to the current object.
	 *
	 */

	private final Action action_cancelChanges = new GenericAction(
		CommonsLanguage.getText("generics.cancel"),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/cancel.gif")),
		new MethodInvocation(this, "cancelChanges"));

	/**
	 * Although declared after the constructor, these action fields are initialized before its body
	 * runs, so installActionUpdater can already enable and disable them.
	 */
	private final Action action_cancelAllChanges = new GenericAction(
		CommonsLanguage.getText("generics.cancel-all"),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/cancel-all.gif")),
		new MethodInvocation(this, "cancelAllChanges"));

	/**
	 * Ctrl+S; enabled only while the current item has unsaved changes.
	 */
	private final Action action_save = new GenericAction(
		CommonsLanguage.getText("generics.save"),
		new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/save.gif")),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")),
		new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK)),
		new MethodInvocation(this, "save"));

	private final Action action_saveAll = new GenericAction(
		CommonsLanguage.getText("generics.save-all"),
		new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/save-all.gif")),
		new Property("MenuItemIcon", ResourceManager.getIcon("small/save-all.gif")),
		new MethodInvocation(this, "saveAll"));


	public JMenu createCustomizeMenu(String title)
		{ return contentEditor.createCustomizeMenu(title); }


	/**
	 * Properties and content go in two tabs of one editor. startEditing hands the same object to
	 * both editors, stopEditing ends both, and cancelEditing does nothing.
	 */
	private Editor createObjectEditor()
		{
		final JTabbedPane pane = new SmartTabbedPane();
		pane.addTab(Language.getText("objects.properties"), propertiesEditor);
		pane.addTab(Language.getText("objects.edition"), contentEditor);

		return new Editor()
			{
			public Component getPane()
				{ return pane; }

			public void cancelEditing()
				{}

			public void stopEditing()
				{
				contentEditor.stopEditing();
				propertiesEditor.stopEditing();
				}

			public void startEditing(Object transitoryObject)
				{
				contentEditor.startEditing(transitoryObject);
				propertiesEditor.startEditing(transitoryObject);
				}
			};
		}


	/**
	 * Cancels all changes made to the current object.
	 *
	 */

	public void	cancelChanges()
		{
		// Does nothing without a selection and revokes nothing unless the user confirms; storage
		// failures go to storageErrorHandler, which stops editing.
		Object itemID = getCurrentItemID();
		if (itemID == null)
			return;

		if (Messages.confirm(getFrame(), Language.getText("objects.cancel-confirm")))
			editContext.revokeChanges(itemID, storageErrorHandler);
		}


	public void	cancelAllChanges()
		{
		// Asks the user first, then revokes changes on every modified item, not just the current
		// one.
		if (Messages.confirm(getFrame(), Language.getText("objects.cancel-all-confirm")))
			editContext.revokeAllChanges(storageErrorHandler);
		}


	/**
	 * Stores changes to the database made on current item
	 * being edited in the editor.
	 *
	 */

	public void	save()
		{
		// Without a selection there is nothing to save.
		Object itemID = getCurrentItemID();
		if (itemID == null)
			return;

		try
			{
			// The selection is read before saving and set again afterwards, so the same item ends
			// up selected after saveChanges; a veto is ignored.
			Object object = scriptSelector.getSelectedItem();

			editContext.saveChanges(itemID);

			try { scriptSelector.setSelectedItem(object); }
			catch (VetoException ex) {}
			}
		catch (StorageException ex)
			{
			Messages.showErrorMessage(ex);
			}
		}

	/**
	 * Stores changes to the database made on all items being
	 * edited in the editor.
	 *
	 */

	public void	saveAll()
		{
		// A storage failure is shown to the user, and the modification state is left to the edit
		// context.
		try
			{ editContext.saveAllChanges(); }
		catch (StorageException ex)
			{ Messages.showErrorMessage(ex); }
		}


	/**
	 * Save and cancel-current are enabled only when the selected item is modified; save-all and
	 * cancel-all are enabled when any item is. The first update runs at once, because the
	 * listeners only fire on later changes.
	 */
	private void installActionUpdater()
		{
		class ActionHandler implements ChangeListener, SelectedObjectListener
			{
			public void stateChanged(ChangeEvent e)
				{ updateActions(); }

			public void selectedObjectChanged(Object previous, Object next)
				{ updateActions(); }

			void updateActions()
				{
				Object itemID = getCurrentItemID();

				// With nothing selected, changed stays false without asking the edit context.
				boolean changed = itemID != null && editContext.isItemModified(itemID);
				boolean anyChanged = editContext.isAnyItemModified();

				action_save.setEnabled(changed);
				action_saveAll.setEnabled(anyChanged);
				action_cancelChanges.setEnabled(changed);
				action_cancelAllChanges.setEnabled(anyChanged);
				}
			}

		ActionHandler actionHandler = new ActionHandler();
		actionHandler.updateActions();

		editContext.addModificationStateListener(actionHandler);
		scriptSelector.addObjectSelectionListener(actionHandler);
		}



	/**
	 * Null when nothing is selected; every caller checks for that before using the id.
	 */
	private OmeaObjectId getCurrentItemID()
		{ return (OmeaObjectId)scriptSelector.getSelectedItem(); }


	/**
	 * Implements navigation interface, when other module
	 * calls objects module to select an object or to browse
	 * a media item.
	 * <p>
	 * Navigable method.
	 *
	 */

	public void	showItem(Object item)
		{
		// Only OmeaObjectId items are handled. Ids from the "objects" pool are selected, ids from
		// the "media" pool open the media browser, and anything else is ignored.
		if (item instanceof OmeaObjectId)
			{
			OmeaObjectId object = (OmeaObjectId)item;

			if (object.getPool().getId().equals("objects"))
				try { scriptSelector.setSelectedItem(item); }
				catch (VetoException ex) {}
			else
				if (object.getPool().getId().equals("media"))
					action_insertMedia.browseMedia(object);
			}
		}


	public void	showReferencedObjects()
		{
		// Does nothing while no object is selected; the same applies to the other two reference
		// tools below.
		OmeaObjectId object = (OmeaObjectId)scriptSelector.getSelectedItem();

		if (object != null)
			ObjectRelationshipTools.showReferencedObjects(getFrame(), session, object);
		}


	public void	showRefereeObjects()
		{
		OmeaObjectId object = (OmeaObjectId)scriptSelector.getSelectedItem();

		if (object != null)
			ObjectRelationshipTools.showRefereeObjects(getFrame(), session, object);
		}


	public void	showFullReferenceGraph()
		{
		}


	public void	showPartialReferenceGraph()
		{
		// Shows the graph only around the selected object, and only when one is selected.
		OmeaObjectId object = (OmeaObjectId)scriptSelector.getSelectedItem();

		if (object != null)
			ObjectRelationshipTools.showPartialReferenceGraph(getFrame(), session, object);
		}
    }

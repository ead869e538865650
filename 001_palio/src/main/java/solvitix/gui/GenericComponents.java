package solvitix.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableColumn;

import solvitix.main.ModuleManager;
import solvitix.modules.projects.ProjectManager;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Disposal;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.editors.Editors;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.session.OmeaEnvironment;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.FormSetup;
import palio.application.util.Messages;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.Comparators;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 *  A set of static methods for composing user interfaces from collections of some
 *  standardly looking predefined components.
 */
public class GenericComponents {
	public static final Preferences facilitiesPreferences = Preferences.getGlobalInstance().node("/gui/facilities");
	public static final String SELECTING_TYPE_SELECTS_SUBTYPES = "selecting-type-selects-subtypes";

	/** Hint: Use the cascade handler obtained from this function also in the
	 * creation function of the child selection pane.
	 */
	public static CascadeSelector.CascadeHandler genericCascadeHandler(
		final PalioEnvironment context, final SimpleSetModel details,
		Disposables disposables)
	{
		// Detail objects point to their master through the "type" reference. The same path maps a
		// detail back to its master and also builds the detail filter.
		final Reference detailToMaster = OmeaFunctions.path(details.getPool(), "type");

		// One object serves as both the cascade handler and the preference listener, so toggling
		// the subtype preference can re-filter the detail view without a new master selection.
		class Handler implements CascadeSelector.CascadeHandler, PreferenceChangeListener {
			/**
			 * Holds the master item most recently passed to adjustDetailSelector, so
			 * preferenceChange can reapply the filter. It stays null until the first call, and
			 * then a preference change does nothing.
			 */
			Object lastMasterItem;

			/** When the master's selection is changing, the selection in the detail's
			 * model must also change even if the new master is the same as the old one.
			 */
			public boolean willDetailSelectionChange(CascadeSelector selector,
				Object oldMasterItem, Object newMasterItem)
			{
				// Always true, so the detail side is refreshed even when the old and new master
				// items are equal.
				return true;
			}

			public void adjustMasterSelector(CascadeSelector selector, Object newDetailItem) {
				try {
					// Only object ids can be resolved to a master. Any other detail item leaves
					// the master selection untouched.
					if (newDetailItem instanceof OmeaObjectId) {
						selector.getMasterSelector().setSelectedItem(detailToMaster.getResult(context.context(), (OmeaObjectId) newDetailItem));
					}
				} catch (OmeaException e) {
					// A failed lookup is reported to the user and the master selection stays as it
					// was.
					Messages.showErrorMessage(e);
				} catch (VetoException e) {
					// Veto simply means that the selection should not be changed.
				}
			}

			public void preferenceChange(PreferenceChangeEvent e) {
				updateDetailView(lastMasterItem);
			}

			public void adjustDetailSelector(CascadeSelector selector, Object newMasterItem) {
				lastMasterItem = newMasterItem;
				updateDetailView(newMasterItem);
			}

			private void updateDetailView(final Object newMasterItem) {
				// A master item that is not an object id, including null, leaves the current
				// detail filter in place.
				if (newMasterItem instanceof OmeaObjectId) {
					// When the preference has never been set, subtypes are included by default.
					boolean selectSubtypes = facilitiesPreferences.getBoolean(SELECTING_TYPE_SELECTS_SUBTYPES, true);

					if (selectSubtypes) {
						final ObjectTreeModel tree = context.types().treeModel();
						// Descendants can only be read once the type tree has been transferred.
						// This runnable checks the tree state itself and re-queues itself while
						// the tree is still WAITING. In any other state that is neither READY nor
						// WAITING, the filter is left unchanged.
						Runnable selectDescendants = new Runnable() {
							public void run() {
								Collection ids = OmeaModels.getAllDescendants(tree, newMasterItem);
								ObjectTransferState state = tree.getObjectTransferState();

								if (state == ObjectTransferState.READY) {
									// Shows details whose type is any of the collected descendant
									// types of the master.
									details.setFilter(Queries.refAccessOneOf(detailToMaster, ids));
								} else if (state == ObjectTransferState.WAITING) {
									OmeaModels.invokeWhenReady(tree, this, null);
								}
							}
						};
						OmeaModels.invokeWhenReady(tree, selectDescendants, null);
					} else {
						// Without subtype selection, only details whose type is exactly the master
						// match.
						details.setFilter(Queries.refAccess(detailToMaster, (OmeaObjectId) newMasterItem));
					}
				}
			}
		}

		Handler handler = new Handler();
		// The listener is attached to a static, global preferences node, so it would outlive this
		// selector unless removed. The disposal registered below detaches it when the disposables
		// are disposed.
		facilitiesPreferences.addPreferenceChangeListener(SELECTING_TYPE_SELECTS_SUBTYPES, handler);
		disposables.add(Disposal.preferenceChangeListenerDisposal(facilitiesPreferences, SELECTING_TYPE_SELECTS_SUBTYPES, handler));
		return handler;
	}

	/**  Expands all nodes in a JTree after its first exposition on the screen.
	 *  <p>
	 *  This is provided for the JTrees whose model is transfered in the background.
	 *  If the tree is not shown and the model is not ready, the first exposition
	 *  of the tree may produce an unexpanded boring result.
	 */
	public static void expandAllAfterFirstExposition(final JTree tree, final ObjectTransferModel transfer) {
		final Runnable whenReady = new Runnable() {
			public void run() {
				GUIUtils.expandAll(tree);
			}
		};

		// A tree already on screen only has to wait for its model. Otherwise expansion is deferred
		// until the tree is first added to a displayed hierarchy.
		if (tree.isShowing()) {
			OmeaModels.invokeWhenReady(transfer, whenReady, null);
		} else {
			tree.addAncestorListener(new AncestorListener() {
				public void ancestorAdded(AncestorEvent event) {
					// The listener removes itself so expansion happens only on the first
					// exposition. Later re-parenting does not re-expand nodes the user has
					// collapsed.
					tree.removeAncestorListener(this);
					OmeaModels.invokeWhenReady(transfer, whenReady, null);
				}
				public void ancestorRemoved(AncestorEvent event) {
				}

				public void ancestorMoved(AncestorEvent event) {
				}
			});
		}
	}

	/** Creates a generic list selector that conforms to standard style conventions.
	 */
	public static ListSelector createDefaultListSelector(OmeaEnvironment context,
		ObjectSetModel<OmeaObjectId> items, boolean autoSelectionEnabled)
	{
		// The environment must be a PalioEnvironment, otherwise this cast throws
		// ClassCastException.
		OmeaContentModel content = ((PalioEnvironment) context).createDefaultContent(items);
		// The list is ordered ascending by each item's "title" slot, and the content model must
		// supply that slot as an OmeaToFunctionBridge.
		ObjectFunctionModel mapping = (OmeaToFunctionBridge) content.extractSlot("title");
		SetBasedListModel list = new SetBasedListModel(items, mapping, Comparators.default_ascending);

		CommonList jList = new CommonList(SwingModels.createList(list, content));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] { (ObjectContentModel) content }));

		// The border and the error reporting follow both transfers, so loading progress or failure
		// of either the content or the list is shown on the pane.
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { content, list});

		ListSelector selector = new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), allTransfers), list, items);
		Messages.showTransferErrors(selector.getPane(), allTransfers);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		return selector;
	}

	/** Combines two selectors into a split control that looks okay and gives 60% of its height
	 * to the upper component.
	 */
	public static CascadeSelector createVerticallySplitCascadeSelector(Selector masterSelector, Selector detailSelector, CascadeSelector.CascadeHandler cascadeHandler) {
		return new CascadeSelector(masterSelector, detailSelector, cascadeHandler) {
			protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
				// 0.6f gives the master selector 60% of the height, e.g. 300 px of a 500 px split.
				JSplitPane pane = Utils.createVerticalSplit(masterSelector.getPane(), detailSelector.getPane(), 0.6f);
				pane.setBorder(Borders.empty);
				return pane;
			}
		};
	}

	/** Constructs a component consisting of a selector and an editor standardly
	 *  placed tightly one to another. The selector and the editor are really
	 *  connected just as editable and inspectable controls.
	 *  <p>
	 *  Should be applied if the primary component can be treated as a selection
	 *  source and the secondary component should allow to edit parameters of the
	 *  selected object.
	 */
	public static Container createSelectorEditorPane(Selector selector, Editor editor, float splitPosition) {
		Editors.connectSelectorToEditor(editor, selector);
		JSplitPane mainSplit = Utils.createHorizontalSplit(selector.getPane(), editor.getPane(), splitPosition);
		mainSplit.setPreferredSize(new Dimension(800, 600));
		return mainSplit;
	}

	/** Appends a small titled menu on top of the selector, containing the
	 *  create action and a 'delete selected' action on the left and a
	 *  'refresh' action on the right.
	 */
	public static Selector createSelectionPane(OmeaEnvironment env, Selector selector, String name,
		OmeaObjectSetModel items, Action createItemAction)
	{
		DefaultActionLocale locale = new DefaultActionLocale(items.getPool().getId());
		// Create and delete sit in the left toolbar, and refresh sits in the right one.
		return MenuFactory.appendSmallTopMenu(selector, name, new Object[] {
            createItemAction,
			ActionBuilder.action_delete_selected(selector, env, locale),
		}, new Object[] {ActionBuilder.defaultRefreshAction(items)});
	}

	/** Appends a small titled menu on top of the selector, containing a
	 *  create action, a 'delete selected' action and a 'refresh' action.
	 *
	 *  @param	context		context of the executing application
	 *  @param	selector	a generic selector returned by some appropriate creation function
	 *  @param	name		generic name of the selector's items to appear in common messages
	 *  @param	createItemActionImpl	function that is invoked to create a new item
	 */
	public static Selector createSelectionPane(OmeaEnvironment context, Selector selector, String name, OmeaObjectSetModel items,
		Selector enableCreateItemActionIfSomethingSelected, Function createItemActionImpl)
	{
		Action createItemAction = ActionBuilder.action_create(selector, createItemActionImpl,
			new DefaultActionLocale(items.getPool().getId()));
		// With a gating selector, create is enabled only while that selector has a selection. With
		// null it is always enabled.
		if (enableCreateItemActionIfSomethingSelected != null) {
			ActionBuilder.enableWhenItemSelected(enableCreateItemActionIfSomethingSelected, createItemAction);
		} else {
			createItemAction.setEnabled(true);
		}
		return createSelectionPane(context, selector, name, items, createItemAction);
	}

    /** Creates a pop-up handler that lazily initializes a pop-up menu
     *  containing "show object history" item.
     */
    public static SelectorPopupHandler createShowElementHistoryPopupHandler(final Session session, final Selector selector) {
        return new SelectorPopupHandler() {
            // The menu is built on the first request and then reused for every object. Its item
            // acts on the selector's current selection at click time, not on the object passed in
            // here.
            private JPopupMenu cachedMenu = null;

            public JPopupMenu createMenuForObject(Object object) {
                if (cachedMenu == null) {
                    cachedMenu = new JPopupMenu();
                    cachedMenu.add(createShowElementHistoryMenuItem(session, selector));
                }
                return cachedMenu;
            }
        };
    }

    /** Constructs a menu item that has "show object history" of the selected
     *  object as its action.
     *  The menu item is enabled only when an item in the specified selector is selected.
     */
    public static JMenuItem createShowElementHistoryMenuItem(final Session session, final Selector selector) {
		Action showElementHistory = new ExtendedAction(Language.getText("designer-history.show-object-history"),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/binocular.gif")),
				new Property("SmallIcon", ResourceManager.getIcon("small/binocular.gif")))
		{
			public void actionPerformed(ActionEvent e) {
				Object selection = selector.getSelectedItem();

				// Selections that are not object ids, such as an empty selection, are ignored.
				if (selection instanceof OmeaObjectId) {
					((ProjectManager) ModuleManager.openModule(session, "PROJECT_MANAGER")).showElementHistory((OmeaObjectId) selection);
				}
			}
		};

		ActionBuilder.enableWhenItemSelected(selector, showElementHistory);
		return GUIUtils.createMenuItem(showElementHistory);
	}

    /** Combine the specified elements into a palio-style table selector.
     */
	public static TableSelector createTableSelector(Session session,
		OmeaEnvironment context, OmeaObjectSetModel items,
		ObjectContentModel columnModel, ColumnsConfiguration columns,
		OmeaFunctionModel sortBy, boolean autoSelectionEnabled,
		boolean multipleSelectionEnabled)
	{
		// Rows are sorted ascending by the value sortBy yields for each item. Pass a key function
		// to get id order.
		ObjectFunctionModel mapping = new OmeaToFunctionBridge(items, context.context(), sortBy, false);
		SetBasedListModel list = new SetBasedListModel(items, mapping, Comparators.default_ascending);
		CommonTable table = new CommonTable(SwingModels.createSortableTable(list, columnModel, columns), false);
		ObjectTransferModel allTransfers = OmeaModels.compoundTransferModels(new ObjectTransferModel[] { columnModel, list });

		ObjectTransferBorder pane = new ObjectTransferBorder(new JScrollPane(table), allTransfers);

		TableSelector selector = new TableSelector(table, pane, list, items);
		selector.setAutoSelectionEnabled(autoSelectionEnabled);
		selector.setMultipleSelectionEnabled(multipleSelectionEnabled);
		Messages.showTransferErrors(selector.getPane(), allTransfers);

        // Every table selector built here gets the object-history pop-up.
        selector.setPopupHandler(createShowElementHistoryPopupHandler(session, selector));

		return selector;
	}

	/** Combine the specified elements into a palio-style table selector.
	 */
	public static TableSelector createPalioTableSelector(PalioEnvironment env, OmeaObjectSetModel items, boolean autoSelectionEnabled, boolean multipleSelectionEnabled) {
		OmeaPool pool = items.getPool();
		OmeaContentModel content = new OmeaContentModel(items, env.context());
		content.add("id", OmeaFunctions.key(pool));
		// The environment may add further type-specific slots here, such as "code" or "flag",
		// which the column checks below react to.
		env.putTableColumns(content, pool.getId());
    	content.add("name", OmeaFunctions.attribute(pool, "name"));

    	ColumnsConfiguration columns = new ColumnsConfiguration(new ColumnsConfiguration.Column[] {
    		new ColumnsConfiguration.Column("id", "ID"),
    		new ColumnsConfiguration.Column("name", CommonsLanguage.getText("generics.name"))
    	});
    	// Both optional columns are inserted at index 1, and flag is inserted last. With both
    	// slots present, the resulting order is id, flag, code, name.
    	if (content.containsSlot("code")) {
    		columns.insertColumn(1, new ColumnsConfiguration.Column("code", CommonsLanguage.getText("generics.code")));
    	}
		if (content.containsSlot("flag")) {
			columns.insertColumn(1, new ColumnsConfiguration.Column("flag", "[I]"));
		}

    	TableSelector selector = createTableSelector((Session) env.getSession(), env, items, (ObjectContentModel) content, columns, OmeaFunctions.key(pool),
			autoSelectionEnabled, multipleSelectionEnabled);

    	// The width settings below address view columns by index. This relies on the table columns
    	// following the configuration order, with id always at index 0.
    	JTable table = (JTable) selector.getControl();
    	TableColumn column = table.getColumnModel().getColumn(0);
    	column.setPreferredWidth(40);
    	column.setMaxWidth(80);

		if (content.containsSlot("flag")) {
			// Because flag was inserted last at index 1, column 1 is the flag column whenever that
			// slot exists. It is fixed at 20 px.
			column = table.getColumnModel().getColumn(1);
			column.setPreferredWidth(20);
			column.setMaxWidth(20);
		}
		return selector;
	}

	public static Selector createPalioTableSelectionPane(String name,
		PalioEnvironment context, OmeaObjectSetModel items, Selector masterSelector,
		Function selectorStyle, Function createItemActionImpl)
	{
		// Pane tables always have auto selection and multiple selection enabled.
		TableSelector selector = createPalioTableSelector(context, items, true, true);
		if (selectorStyle != null) {
			// The style function runs before the toolbar wraps the selector, so it configures the
			// bare table selector.
			selectorStyle.invoke(selector);
		}
		// The master selector, when not null, gates the create action.
		return createSelectionPane(context, selector, name, items, masterSelector, createItemActionImpl);
	}

	/** Creates a table selector for the specified table, with create, delete
	 *  and refresh buttons. The create button shows an item editing form constructed
	 *  using the specified form factory.
	 */
	public static Selector createPalioTableSelectionPane(PalioEnvironment context, String name, OmeaObjectSetModel items,
		Factory formFactory, FormSetup formSetup,
		/* Create button enabled only when an item in the master selector is selected */
		Selector masterSelector,
		/* (TableSelector selector) -> void: A function setting any other special actions
		 * to be done in the new selector. */
		Function selectorSetup)
	{
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createPalioTableSelector(context, items, true, true);

		if (selectorSetup != null) {
			// Setup runs before the create action is bound, so the action sees the selector as
			// already configured.
			selectorSetup.invoke(baseSelector);
		}
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context,
			formFactory, null, formSetup, new DefaultActionLocale(itemType));
		if (masterSelector != null) {
			ActionBuilder.enableWhenItemSelected(masterSelector, createItemAction);
		} else {
			createItemAction.setEnabled(true);
		}
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}

	/** Creates a table selector for the specified table, with create, delete
	 *  and refresh buttons. The create button shows an item editing form constructed
	 *  using the specified form factory.
	 *
	 *  @param session			session of application
	 *  @param context 			context of the executing application
	 *  @param name		 	generic name of the selector's items to appear in common messages
	 *  @param items 	model that holds items to choose from
	 *  @param columnModel 	content model containing all the columns required for the selector
	 *  @param columns 			columns to show in the selector
	 *  @param sortBy 			OmeaFunctionModel returning the values by which the table rows should be sorted
	 *  @param formFactory 	factory constructing a form to display for creating objects
	 *
	 */
	public static Selector createGenericTableSelectionPane(Session session, OmeaEnvironment context, String name, OmeaObjectSetModel items,
			OmeaContentModel columnModel, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Factory formFactory)
	{
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createTableSelector(session, context, items, (ObjectContentModel) columnModel, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create_form(baseSelector, itemType, context,
			formFactory, new DefaultActionLocale(itemType));
		// No master selector gates this pane, so create is always available.
		createItemAction.setEnabled(true);
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}

	/** Creates a table selector for the specified table, with create, delete
	 *  and refresh buttons. The create button invokes the specified function.
	 *
	 *  @param session			session of application
	 *  @param context 			context of the executing application
	 *  @param name		 	generic name of the selector's items to appear in common messages
	 *  @param items 	model that holds items to choose from
	 *  @param columnModel 	content model containing all the columns required for the selector
	 *  @param columns 			columns to show in the selector
	 *  @param sortBy 			OmeaFunctionModel returning the values by which the table rows should be sorted
	 *  @param createItem 		function that is invoked to create a new item
	 *
	 */
	public static Selector createGenericTableSelectionPane(Session session, OmeaEnvironment context, String name, OmeaObjectSetModel items,
			OmeaContentModel columnModel, ColumnsConfiguration columns, OmeaFunctionModel sortBy, Function createItem)
	{
		String itemType = items.getPool().getId();
		TableSelector baseSelector = createTableSelector(session, context, items, (ObjectContentModel) columnModel, columns, sortBy, true, true);
		Action createItemAction = ActionBuilder.action_create(baseSelector, createItem, new DefaultActionLocale(itemType));
		// No master selector gates this pane, so create is always available.
		createItemAction.setEnabled(true);
		return createSelectionPane(context, baseSelector, name, items, createItemAction);
	}
}

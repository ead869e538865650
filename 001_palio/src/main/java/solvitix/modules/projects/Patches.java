/*
 * Shows the "patches" pool as a Swing tree and offers actions to create, close, reopen, mark
 * active or inactive, and download patches. getContent builds the display slots (icon, title,
 * hint, parent, flag) that getTreeModel and CreatePatchFrame read, so it has to run before them;
 * createSelector calls it first. The activePatch field is shared: the flag slot reads it, and the
 * set-active actions write it after the server accepts the change. Each server operation sends an
 * Object[] command to "palio.patches" over the session connection and turns a Throwable result
 * into an OmeaException.
 */
package solvitix.modules.projects;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;

import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.DownloadFileAction;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.ActionLocale;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.dynamic.ConstructorInvocation;
import torn.dynamic.Dynamic;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.core.std.SimplePool.Id;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.functions.DynamicFunction;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.IsNullFeature;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Holds lazily built, cached models for one session, so one instance should be reused for
 * selectors and frames that share the flag state.
 */
@SuppressWarnings("unused")
public class Patches {
	private final Session session;
	public static final String TYPE = "patches";
	public Patches(final Session session) {
		this.session = session;
		}
	public OmeaContext context() {
		return session.palio().context();
		}
	public SimplePool pool() {
		return ((SimplePool)session.palio().pool(TYPE));
		}
	public ObjectSpace space() {
		return Spaces.omeaPool(pool());
		}
	/**
	 * Pool id of the patch the server reports as active; null when there is none or the lookup
	 * failed.
	 */
	private OmeaObjectId activePatch=null;
	private DefaultContentModel<OmeaObjectId> content;
	public DefaultContentModel<OmeaObjectId> getContent() {
		// Built once; later calls return the same model, so the flag function below stays the
		// single instance that receives change notifications.
		if (content==null) {
			content=new DefaultContentModel<OmeaObjectId>(space());
			final OmeaToObjectFunctionConverter2 converter=Functions.converter(space(),context());
			try {
				// find out which patch is currently active
				final Long currentPatchId=getCurrentPatch();
				// Converts the server's numeric key into a pool object id so that the equals test
				// in the flag function can match tree nodes.
				activePatch=(currentPatchId==null)?null:(OmeaObjectId)pool().getObjectId(currentPatchId);
				} 
			catch (OmeaException e) {
				// On failure activePatch stays null, so no flag is shown, but the content model is
				// still completed and returned.
				Messages.showErrorMessage(Language.getText("patches.cannot-get-current-patch"),e);
				}
			// marks the currently active patch with a flag icon
			final DynamicFunction<OmeaObjectId,Icon> isActiveFunction=(new DynamicFunction<OmeaObjectId,Icon>() {
				public ObjectSpace getParameterSpace() {
					return Patches.this.space();
					}
				public ObjectSpace getResultSpace() {
					return Spaces.javaClass(Icon.class);
					}
				// Reads activePatch at render time, so objectChanged calls on this function are
				// enough to move the flag to another node.
				public Icon getResult(final OmeaObjectId object) {
					return ((activePatch!=null) && activePatch.equals(object))?
							ResourceManager.getIcon("small/green-flag.gif"):
							null;
					}
				});
			// choose icon according to whether the patch is closed
			content.add("icon",new ChoiceFunction((ObjectFunctionModel)new IsNullFeature(converter.attribute("endDate")),
												  PalioEnvironment.icon_folder,
												  PalioEnvironment.icon_folder_teal));
			content.add("title",converter.attribute("name"));
			content.add("hint",converter.attribute("description"));
			// The parent reference is the slot that getTreeModel uses to nest patches under their
			// parent.
			content.add("parent",converter.reference("parent"));
			// we want to have a marker for the currently active patch in the tree
			content.add("flag",(DynamicFunction)isActiveFunction);
			}
		return content;
		}
	private ObjectTreeModel treeModel=null;
	public ObjectTreeModel getTreeModel() {
		if (treeModel==null) {
			// Uses the content field directly, so getContent must already have run; siblings are
			// ordered by their title slot using Comparators.comparable.
			treeModel=new SetBasedTreeModel((ObjectSetModel)session.palio().all(TYPE),
					content.extractSlot("parent"),content.extractSlot("title"),Comparators.comparable);
			}
		return treeModel;
		}
	@SuppressWarnings("serial")
	public Selector createSelector(final boolean includeHeader) {
		final OmeaObjectSetModel items=session.palio().all(TYPE);
		@SuppressWarnings("unchecked")
		final DynamicFunction<OmeaObjectId,Icon> isActiveFunction=(DynamicFunction<OmeaObjectId,Icon>)getContent().extractSlot("flag");
		final ObjectTreeModel tree=getTreeModel();
		final CommonTree jTree=new CommonTree(tree,content);
		jTree.setShowsRootHandles(true);
		jTree.setRootVisible(false);
		jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[]{content}));
		// Transfer errors from both the content and the tree model are reported on the selector
		// pane.
		final ObjectTransferModel allTransfers=OmeaModels.compoundTransferModels(new ObjectTransferModel[]{content,tree});
		final TreeSelector selector=new TreeSelector(jTree,new ObjectTransferBorder(new JScrollPane(jTree),allTransfers),tree,(ObjectSetModel)items);
		Messages.showTransferErrors(selector.getPane(),allTransfers);
		// Without a header the bare tree selector is returned, with no menu or actions attached.
		if (!includeHeader) return selector;
		// declare the active patch changing action
		class SelectActivePatchAction extends ExtendedAction {
			private final boolean notNull;
			public SelectActivePatchAction(final boolean notNull) {
				super (Language.getText((notNull)?"patches.set-active":"patches.set-inactive"),
						 new Property("ShortDescription",Language.getText((notNull)?"patches.set-active-description":"patches.set-inactive-description")),
						 new Property("MenuItemIcon",ResourceManager.getIcon((notNull)?"small/green-flag.gif":"small/green-flag-delete.gif")),
						 new Property("SmallIcon",ResourceManager.getIcon((notNull)?"small/green-flag.gif":"small/green-flag-delete.gif")));
				this.notNull=notNull;
				}
			public void actionPerformed(final ActionEvent e) {
				final Object item=selector.getSelectedItem();
				// Activating needs a selected patch id; deactivating runs with any selection and
				// sends null to the server.
				if ((item instanceof Id) || !notNull)
					try {
						// The server is updated first; if it throws, the following lines are
						// skipped and the local flag keeps its old state.
						setCurrentPatch(notNull?(Long)((Id)item).getKey():null);
						// The old node is notified before and the new node after reassignment, so
						// both repaint: one loses the flag and the other gains it.
						if (activePatch!=null) isActiveFunction.objectChanged(activePatch);
						activePatch=notNull?(OmeaObjectId)item:null;
						if (activePatch!=null) isActiveFunction.objectChanged(activePatch);
						}
					catch (OmeaException e1) {
						Messages.showErrorMessage(e1);
						}
				}
			}
		final SelectActivePatchAction selectActivePatchAction=new SelectActivePatchAction(true);
		final SelectActivePatchAction selectInActivePatchAction=new SelectActivePatchAction(false);
		// declare the reopening and closing of a patch
		class ReopenClosePatchAction extends ExtendedAction implements SelectedObjectListener {
			private final boolean open;
			public ReopenClosePatchAction(final boolean open) {
				super (Language.getText((open)?"patches.open":"patches.close"),
						 new Property("ShortDescription",Language.getText((open)?"patches.open-description":"patches.close-description")),
						 new Property("MenuItemIcon",ResourceManager.getIcon((open)?"small/folder.gif":"small/folder-teal.gif")),
						 new Property("SmallIcon",ResourceManager.getIcon((open)?"small/folder.gif":"small/folder-teal.gif")));
				this.open=open;
				}
			public void actionPerformed(final ActionEvent e) {
				final Object item=selector.getSelectedItem();
				// With no patch id selected the action does nothing.
				if (item instanceof Id) 
					try { 
						if (open) reopenPatch((Long)((Id)item).getKey());
						else closePatch((Long)((Id)item).getKey());
						}
					catch (OmeaException e1) {
						Messages.showErrorMessage(e1);
						}
				}
			public void selectedObjectChanged(final Object previous,final Object next) {
				// if we can retrieve the thing, we enable the controls
				if ((next) instanceof Id) try { 
					// endDate is read fresh from the context on every selection change, not from
					// the cached content model.
					final Date date=(Date)session.palio().context().get((OmeaObjectId)next).getAttribute("endDate");
					setEnabled((date==null)!=open);
					selectActivePatchAction.setEnabled(date==null);
					}
				catch (OmeaException e) {
					// If the patch cannot be read, both this action and set-active are disabled.
					setEnabled(false);
					selectActivePatchAction.setEnabled(false);
					}
				else {
					setEnabled(false);
					selectActivePatchAction.setEnabled(false);
					}
				}
			}
		final ReopenClosePatchAction closeAction=new ReopenClosePatchAction(false);
		final ReopenClosePatchAction openAction=new ReopenClosePatchAction(true);
		selector.addObjectSelectionListener(openAction);
		selector.addObjectSelectionListener(closeAction);
		// Listeners only fire on later changes, so the current selection is applied once by hand
		// to set the initial enabled state.
		closeAction.selectedObjectChanged(null,selector.getSelectedItem());
		openAction.selectedObjectChanged(null,selector.getSelectedItem());			

		// The frame is built reflectively through its binary name, so renaming CreatePatchFrame
		// breaks this call. Its first argument is this outer instance, which the inner class
		// needs. The call actionLocale() in the argument list is evaluated before the trailing
		// actionLocale field is read, so that field is already set.
		final Action createAction=ActionBuilder.action_create_frame(
				selector,
				Dynamic.factory(new ConstructorInvocation("solvitix.modules.projects.Patches$CreatePatchFrame"),
								new Object[]{this,selector,actionLocale()}),actionLocale);
		
		// The default file name is the patch name plus ".zip", and the request sent is
		// {"DOWNLOAD", key}.
		final Action action_save=new DownloadFileAction(selector,TYPE,session,"palio.patches") {
					@Override
					protected String getDefaultName(final OmeaObjectId object)
							throws OmeaException {
						return Patches.this.context().get(object).getAttribute("name")+".zip";
						}
					@Override
					protected Object createDownloadRequest(final OmeaObjectId object) {
						return new Object[]{"DOWNLOAD",((Id)object).getKey()};
						}
					};
		// append the action to the frame
		return MenuFactory.appendSmallTopMenu(selector,Language.getText("patches.title"),
					new Object[]{createAction,
									"-", 
									openAction,
									closeAction,
									"-", 
									selectActivePatchAction,
									selectInActivePatchAction,
									"-",
									action_save
									},
									new Object[]{ActionBuilder.defaultRefreshAction((ObjectSetModel)items)});
		
		}
	/**
	 * Modal dialog that creates a new patch under an optional parent chosen from all patches.
	 */
	public class CreatePatchFrame extends StandardFormFrame {
		private final Selector selector;
		public CreatePatchFrame(final Selector selector,final ActionLocale names) {
			super(names.creation(),75);
			this.selector=selector;
			setModal(true);
			Component parent=selector.getPane();
			setParentFrameFromComponent(parent);
			setupFrame();
			pack();
			// When the pane sits inside a viewport, the dialog is centered on the viewport
			// instead.
			if (parent.getParent() instanceof JViewport) parent=parent.getParent();
			GUIUtils.centerOn(this,parent);
			}
		protected Form createForm() {
			final StandardForm form=new StandardForm();
			final OmeaObjectSetModel items=session.palio().all(TYPE);
			// add the items
			final ObjectListModel list=(ObjectListModel)new SetBasedListModel((ObjectSetModel)items,content.extractSlot("title"),Comparators.default_ascending);
			ListModel listModel=SwingModels.createList(list,content);
			FormUtils.addChoiceField(form,"parent",Language.getText("patches.parent"),false,listModel,null);
			form.setRendererForField("parent",session.palio().listCellRenderer());
			// display the rest
			form.addStringField("name",CommonsLanguage.getText("generics.name"),2);
			form.addTextAreaField("description",CommonsLanguage.getText("generics.description"),6,1152);
			// add the validators
			form.addFieldValidator("name",FieldValidators.notNull());
			form.addFieldValidator("name",FieldValidators.maxChars(100));
			form.addFieldValidator("description",FieldValidators.maxChars(4000));
			return form;
			}
		protected boolean performAction() {
			try {
				final Form form=getForm();
				final OmeaObjectId selectedItem=(OmeaObjectId)form.getField("parent");
				// An empty parent choice gives a null parentId, which asks the server for a
				// top-level patch.
				final Long parentId=(selectedItem==null)?null:(Long)((SimplePool.Id)selectedItem).getKey();
				openPatch(parentId,(String)form.getField("name"),(String)form.getField("description"));				
				return true;
				} 
			catch (OmeaException ex) {
				Messages.showErrorMessage(ex);
				// Returns false after the error is shown, to signal that the patch was not
				// created.
				return false;
				}
			}
		protected boolean canShowFrame() {
			if (!super.canShowFrame()) return false;
			// Each time the dialog is shown, the patch selected in the tree is preset as the
			// parent.
			getForm().setField("parent",selector.getSelectedItem());
			return true;
			}
		}
	private ActionLocale actionLocale=null;
	private ActionLocale actionLocale() {
		// Created once and then shared by the create action and the frames it builds.
		if (actionLocale==null) actionLocale=new DefaultActionLocale("patches");
		return actionLocale;
		}
	/**
	 * Returns the id of the current active patch as known by the 
	 * connection or null if there is no active patch. 	 
	 */
	private Long getCurrentPatch() throws OmeaException {
		// The GET command returns the active patch id as a Long, or null; an error arrives as a
		// returned Throwable rather than as a thrown exception.
		final Object result=CallCases.query(session.getConnection(),"palio.patches",new Object[]{"GET"}).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		return (Long)result;
		}
	/**
	 * Sets the current active patch.
	 */
	private void setCurrentPatch(final Long id) throws OmeaException {
		// A null id clears the active patch; the confirmation assert is only checked when
		// assertions are enabled.
		final Object result=CallCases.query(session.getConnection(),"palio.patches",new Object[]{"SET",id}).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		assert CallParts.CONFIRMATION.equals(result);
		}
	/**
	 * Opens a patch at the parent.
	 */
	private void openPatch(final Long parentId,final String name, final String description) throws OmeaException {
		// Sends OPEN with the parent id, name and description in that order; the new patch appears
		// in the tree after the set model refreshes.
		final Object result=CallCases.query(session.getConnection(),"palio.patches",new Object[]{"OPEN",parentId,name,description}).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		assert CallParts.CONFIRMATION.equals(result);		
		}
	/**
	 * Closes a patch.
	 */
	private void closePatch(final Long id) throws OmeaException {
		// Sends CLOSE with the patch id and expects a confirmation result.
		final Object result=CallCases.query(session.getConnection(),"palio.patches",new Object[]{"CLOSE",id}).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		assert CallParts.CONFIRMATION.equals(result);		
		}
	/**
	 * Reopens a closed patch.
	 */
	private void reopenPatch(final Long id) throws OmeaException {
		// Sends REOPEN with the patch id; like the others, a returned Throwable is wrapped and
		// thrown.
		final Object result=CallCases.query(session.getConnection(),"palio.patches",new Object[]{"REOPEN",id}).call();
		if (result instanceof Throwable) throw new OmeaException((Throwable)result);
		assert CallParts.CONFIRMATION.equals(result);		
		}
	}

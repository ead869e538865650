/*
 * Shows the partners of the master selector's object: each master selection re-filters the pair
 * pool to pairs whose master slot references that object, and the list shows the shownSlot end of
 * those pairs. Add picks a partner from its whole pool in a form dialog, and Remove takes the
 * selected list item. Both go through change, which builds the pair id in the pool's left-right
 * order and commits in a fresh transaction, rolling back and showing the error on failure.
 */
package solvitix.gui.editor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

import solvitix.gui.MenuFactory;
import solvitix.project.PalioEnvironment;
import solvitix.util.Language;

import palio.application.gui.CommonList;
import palio.application.gui.FormUtils;
import palio.application.gui.ObjectTransferBorder;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.form.StandardForm;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElements;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.lists.Lists;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * The partners (shown slot) of the master's selected object in a pair pool: a pair is added (a partner chosen
 * from all of its pool) or removed at once, in a transaction of its own.
 */
public class DefaultPairEditor {
	private final PalioEnvironment environment;
	private final PairPool pool;
	private final String shownSlot;
	private final Selector master;
	private final Selector selector;

	public DefaultPairEditor(String title, PalioEnvironment environment, String pairPool, String shownSlot, String masterSlot, final Selector master) {
		this.environment = environment;
		this.pool = (PairPool) environment.pool(pairPool);
		this.shownSlot = shownSlot;
		this.master = master;

		// Starts with an empty query, so the list stays empty until the master selects something.
		final SimpleSetModel pairs = new SimpleSetModel(environment.context(), Queries.none(pool));
		master.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				// A null selection empties the filter rather than keeping the previous object's
				// pairs.
				if (next != null) pairs.setFilter(Queries.refAccess(pool, masterSlot, (OmeaObjectId) next));
				else pairs.setEmptyFilter();
			}
		});
		// Maps each pair to the object referenced by its shownSlot, so the list holds partners
		// rather than pairs.
		OmeaObjectSetModel partners = new AccessedSetModel2(pairs, shownSlot);
		ObjectContentModel content = environment.createDefaultContent(partners);
		ObjectListModel list = Lists.set(partners, content.extractSlot("title"), Comparators.default_ascending);
		CommonList jList = new CommonList(SwingModels.createList(list, content));
		jList.setCellRenderer(SwingModels.createListRenderer(new ObjectContentModel[] {content}));
		ListSelector listSelector = new ListSelector(jList, new ObjectTransferBorder(new JScrollPane(jList), list), list, partners);
		listSelector.setAutoSelectionEnabled(false);

		Action add = new ExtendedAction(Language.getText("generics.add"),
			new Property("SmallIcon", ResourceManager.getIcon("cool/plus.gif"))) {
			public void actionPerformed(ActionEvent e) {
				addPartner();
			}
		};
		// Add needs a master object to pair with; Remove needs a selected partner.
		ActionBuilder.enableWhenItemSelected(master, add);
		Action remove = new ExtendedAction(Language.getText("generics.remove"),
			new Property("SmallIcon", ResourceManager.getIcon("cool/minus.gif"))) {
			public void actionPerformed(ActionEvent e) {
				change((OmeaObjectId) selector.getSelectedItem(), false);
			}
		};
		ActionBuilder.enableWhenItemSelected(listSelector, remove);
		// Wraps the list selector in a small titled top menu of add, remove and a refresh action
		// for the pairs model; getPane returns this wrapper's pane.
		selector = MenuFactory.appendSmallTopMenu(listSelector, title, new Object[] {add, remove},
			new Object[] {ActionBuilder.defaultRefreshAction(pairs)});
	}

	public JComponent getPane() {
		return selector.getPane();
	}

	private void addPartner() {
		// Offers every object of the partner pool sorted by title, whether or not it is already
		// paired.
		OmeaObjectSetModel all = environment.all(partnerPool().getId());
		ObjectContentModel content = environment.createDefaultContent(all);
		StandardForm form = new StandardForm();
		FormUtils.addChoiceField(form, shownSlot, CommonsLanguage.getText("generics.name"), true,
			SwingModels.createList(Lists.set(all, content.extractSlot("title"), Comparators.default_ascending), content), null);
		form.setRendererForField(shownSlot, SwingModels.createListRenderer(new ObjectContentModel[] {content}));
		// Only a confirmed dialog (non-null input) adds, and the chosen field value is the partner
		// id.
		if (InputDialog.getUserInput(getPane(), Language.getText("generics.add"), InputElements.createFormInput(form)) != null)
			change((OmeaObjectId) form.getField(shownSlot), true);
	}

	private OmeaPool partnerPool() {
		// If shownSlot is the left slot, partners come from the left pool; any other slot name is
		// treated as the right one.
		return shownSlot.equals(pool.getLeftSlot()) ? pool.getLeftPool() : pool.getRightPool();
	}

	/** Adds or removes the pair of the master's object and the partner. */
	private void change(OmeaObjectId partner, boolean add) {
		OmeaObjectId object = (OmeaObjectId) master.getSelectedItem();
		if (object == null || partner == null) return;
		TransactionContext transaction = new TransactionContext(environment.context());
		try {
			// Pair ids are ordered left then right: with shownSlot on the left, partner P and
			// master object M give getObjectId(P, M).
			PairPool.Id id = shownSlot.equals(pool.getLeftSlot()) ? pool.getObjectId(partner, object) : pool.getObjectId(object, partner);
			// Adding creates a transitory object for the pair id and makes it permanent; removing
			// makes the existing pair transitory, and both take effect on commit.
			if (add) transaction.newTransitoryObject(Queries.is(id)).makePermanent();
			else transaction.getEditable(id).makeTransitory();
			transaction.commit();
		} catch (OmeaException e) {
			transaction.rollback();
			Messages.showErrorMessage(e);
		}
	}
}

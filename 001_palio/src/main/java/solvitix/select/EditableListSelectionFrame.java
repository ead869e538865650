/*
 * A modal selection frame that lists every item of one type and has buttons to create or edit
 * items. Both buttons go through change. The subclass's createNewItem or editItem returns the id
 * it touched; the shared local context is then committed and that id selected. A null id, an
 * OmeaException or a VetoException ends the change with no commit. OK or a double click passes the
 * selected id to select and closes the frame, and does nothing when no item is selected.
 */
package solvitix.select;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.SelectionFrame;
import palio.application.session.OmeaEnvironment;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;
import torn.util.VetoException;

/**
 * A selection frame of a list whose items the user may create and edit: what createNewItem or editItem changes in the
 * shared local context is committed, and the item selected.
 */
public abstract class EditableListSelectionFrame extends SelectionFrame {
	/**
	 * Protected and not final, so subclasses can reach the environment from createNewItem and
	 * editItem.
	 */
	protected OmeaEnvironment context;
	private final Selector selector;

	public EditableListSelectionFrame(OmeaEnvironment context, String itemType, String title) {
		super(title);
		this.context = context;
		setModal(true);
		selector = GenericComponents.createDefaultListSelector(context, context.all(itemType), false);
		Utils.onDoubleClick(selector.getPane(), new GenericActionListener(this, "ok"));
		JButton create = new JButton(Language.getText("mime-type.new")), edit = new JButton(Language.getText("mime-type.edit"));
		// The create button passes null, which change treats as a request for a new item.
		create.addActionListener(e -> change(null));
		edit.addActionListener(e -> {
			// With no item selected, the edit button does nothing.
			if (selector.getSelectedItem() != null) change((OmeaObjectId) selector.getSelectedItem());
		});
		JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(Utils.createHorizontalStretcher(300));
		pane.add(selector.getPane());
		pane.add(Box.createVerticalStrut(4));
		pane.add(Utils.createMainButtonBar(new Object[] {create, edit, createOkButton(), createCancelButton()}));
		setContentPane(pane);
		pack();
	}

	private void change(OmeaObjectId item) {
		try {
			OmeaObjectId changed = item == null ? createNewItem() : editItem(item);
			// A null id from the subclass means nothing to commit or select.
			if (changed == null) return;
			// The commit runs only after the subclass has returned an id; if the subclass throws,
			// nothing is committed here.
			context.sharedLocalContext().commit();
			selector.setSelectedItem(changed);
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		} catch (VetoException e) {
		}
	}

	public void ok() {
		if (selector.getSelectedItem() == null) return;
		select(selector.getSelectedItem());
		close();
	}

	protected abstract OmeaObjectId createNewItem() throws OmeaException;

	protected abstract OmeaObjectId editItem(OmeaObjectId id) throws OmeaException;
}

/*
 * Base action for inserting a reference to an item of a pool. The subclass's item type serves both
 * as the suffix of the "parts." label key and as the type offered by a CategorizedSelectionFrame.
 * The selected id is resolved to an object through the palio context, the subclass's reference
 * turns it into text, and that text goes to the target. A failure in the lookup or in reference
 * shows an error and inserts nothing.
 */
package solvitix.parts;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

import solvitix.project.Session;
import solvitix.select.CategorizedSelectionFrame;
import solvitix.util.Language;

import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.util.Property;
import torn.util.ResourceManager;

/** Inserts the reference of an item of a typed pool, chosen by type and item. */
abstract class PoolParts extends ExtendedAction {
	protected final Session session;
	private final TextInsertable target;
	private final String itemType;

	/**
	 * One icon resource serves as both the small action icon and the menu item icon.
	 */
	PoolParts(Session session, TextInsertable target, String itemType, String icon) {
		super(Language.getText("parts." + itemType), new Property(Action.SMALL_ICON, icon(icon)), new Property("MenuItemIcon", icon(icon)),
			new Property(Action.SHORT_DESCRIPTION, Language.getText("parts." + itemType)));
		this.session = session;
		this.target = target;
		this.itemType = itemType;
	}

	private static Icon icon(String name) {
		return ResourceManager.getIcon(name);
	}

	/**
	 * A new selection frame is built every time the action fires.
	 */
	public void actionPerformed(ActionEvent e) {
		CategorizedSelectionFrame frame = new CategorizedSelectionFrame(session.palio(), itemType);
		frame.setSelectionDelegate(new SelectionDelegate() {
			public void objectSelected(Object item) {
				try {
					// The delegate receives a plain Object, which is cast to an OmeaObjectId
					// before the lookup.
					target.insertText(reference(session.palio().context().get((OmeaObjectId) item)));
				} catch (OmeaException ex) {
					Messages.showErrorMessage(ex);
				}
			}
		});
		GUIUtils.centerOnScreen(frame);
		frame.setVisible(true);
	}

	/** The text referring to the item in an object's code. */
	protected abstract String reference(OmeaObject item) throws OmeaException;
}

package solvitix.select;

import palio.application.gui.SelectionFrame;
import palio.application.session.OmeaEnvironment;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

/** A selection frame of a list whose items the user may create and edit (the objects' issue brings it). */
public abstract class EditableListSelectionFrame extends SelectionFrame {
	protected OmeaEnvironment context;

	public EditableListSelectionFrame(OmeaEnvironment context, String itemType, String title) {
		super(title);
		throw new UnsupportedOperationException("[designer-objects]");
	}

	protected abstract OmeaObjectId createNewItem() throws OmeaException;

	protected abstract OmeaObjectId editItem(OmeaObjectId id) throws OmeaException;
}

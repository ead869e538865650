/*
 * Modal dialog for choosing one item of a given type in two steps: the user picks a category in
 * the upper selector, and the lower list shows matching items. The item model begins as
 * Queries.none over the type's pool and is shared with the cascade handler, which changes that
 * model as the category selection changes. Both the OK button and a double-click run ok, which
 * passes the chosen id to select. Cancel clears the selection delegate before closing.
 */
package solvitix.select;

import javax.swing.Box;
import javax.swing.JPanel;

import solvitix.gui.GenericComponents;
import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonUIManager;
import palio.application.gui.SelectionFrame;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;

public class CategorizedSelectionFrame extends SelectionFrame
{
	private final Selector selector;

	public CategorizedSelectionFrame(PalioEnvironment context, String itemType)
	{
		super(Language.getText(itemType+".select"));
		setModal(true);

		// This one model backs both the item list and the cascade handler, so the handler's
		// updates appear in the list.
		SimpleSetModel items=new SimpleSetModel(context.context(),Queries.none(context.pool(itemType)));

		Selector categorySelector=context.types().createSelector();
		Selector itemSelector=GenericComponents.createDefaultListSelector(context,(ObjectSetModel)items,true);
		// The string names the ok method, so renaming ok would break the double-click.
		Utils.onDoubleClick(itemSelector.getPane(),new GenericActionListener(this,"ok"));

		selector=GenericComponents.createVerticallySplitCascadeSelector
		(
			categorySelector,itemSelector,
			GenericComponents.genericCascadeHandler(context,items,getDisposables())
		);

		JPanel pane=GUIUtils.createVerticalPanel();
		pane.add(selector.getPane());
		pane.add(Box.createVerticalStrut(4));
		pane.add(Utils.createMainButtonBar(new Object[]{createOkButton(),createCancelButton()}));
		setContentPane(pane);

		pack();
		CommonUIManager.installLookAndFeelHandler(this,getDisposables());
	}

	/**
	 * When false, ok still passes on the selection but leaves the dialog open for more picks.
	 */
	private boolean closeOnOk=true;

	@SuppressWarnings({"UnusedDeclaration"})
	public void setCloseOnOk(boolean value)
	{
		this.closeOnOk=value;
	}

	public void ok()
	{
		OmeaObjectId object=(OmeaObjectId)selector.getSelectedItem();
		// With nothing selected, an error is shown and the dialog stays open.
		if (object!=null)
		{
			select(object);
			if (closeOnOk) close();
		}
		else Messages.showErrorMessage(Language.getText("generics.select-anything"));
	}

    protected void cancel()
	{
		selectionDelegate=null;
		close();
	}

}

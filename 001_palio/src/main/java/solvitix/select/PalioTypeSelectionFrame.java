/*
 * Modal dialog for choosing one type from the environment's type selector. OK or a double-click
 * passes the selected id to select and then closes the dialog, unless closeOnOk is false. With
 * nothing selected, an error message is shown and the dialog stays open.
 */
package solvitix.select;

import javax.swing.Box;
import javax.swing.JPanel;

import solvitix.project.PalioEnvironment;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.gui.CommonUIManager;
import palio.application.gui.SelectionFrame;
import palio.application.util.Messages;

import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.GenericActionListener;

public class PalioTypeSelectionFrame extends SelectionFrame
{
	private final Selector selector;

	public PalioTypeSelectionFrame(PalioEnvironment env)
	{
		super(Language.getText("types.select"));
		setModal(true);

		selector=env.types().createSelector();
		Utils.onDoubleClick(selector.getPane(),new GenericActionListener(this,"ok"));
		JPanel pane=GUIUtils.createVerticalPanel();
		// This is added before pack, so its 300 width counts toward the packed size.
		pane.add(Utils.createHorizontalStretcher(300));
		pane.add(selector.getPane());
		pane.add(Box.createVerticalStrut(4));
		pane.add(Utils.createMainButtonBar(new Object[]{createOkButton(),createCancelButton()}));
		setContentPane(pane);

		pack();
		CommonUIManager.installLookAndFeelHandler(this,getDisposables());
	}

	/**
	 * Set false through setCloseOnOk to keep the dialog open after a successful selection.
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
		if (object!=null)
		{
			select(object);
			if (closeOnOk) close();
		}
		else Messages.showErrorMessage(Language.getText("generics.select-anything"));
	}
}

package palio.application.gui;

import javax.swing.JButton;

import palio.application.util.CommonsLanguage;

import torn.delegate.SelectionDelegate;

/** A frame in which the user selects an object; select passes it to the delegate. */
public class SelectionFrame extends CommonFrame {
	protected SelectionDelegate selectionDelegate;

	public SelectionFrame(String title) {
		super(title);
	}

	public void setSelectionDelegate(SelectionDelegate delegate) {
		this.selectionDelegate = delegate;
	}

	/** The frames keep their own selectors: nothing to preselect here. */
	public void setSelectedObject(Object object) {
	}

	protected void select(Object object) {
		if (selectionDelegate != null) selectionDelegate.objectSelected(object);
	}

	public JButton createCancelButton() {
		JButton button = new JButton(CommonsLanguage.getText("generics.cancel"));
		button.addActionListener(e -> cancel());
		return button;
	}

	protected void cancel() {
		close();
	}
}

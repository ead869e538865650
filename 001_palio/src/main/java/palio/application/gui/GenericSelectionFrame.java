/*
 * Wraps a selector in a frame with OK and Cancel at the bottom right. OK hands the selector's
 * selected item to select, which passes it to the delegate, and then closes the frame.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import torn.omea.gui.selectors.Selector;

/** A selection frame around a selector: OK selects its selected object. */
public class GenericSelectionFrame extends SelectionFrame {
	private final Selector selector;

	public GenericSelectionFrame(Selector selector, String title) {
		super(title);
		this.selector = selector;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(createOkButton());
		buttons.add(createCancelButton());
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(Borders.empty6Pixels);
		pane.add(selector.getPane(), BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.SOUTH);
		setContentPane(pane);
		pack();
	}

	public void ok() {
		// With nothing selected, OK does nothing and the frame stays open.
		if (selector.getSelectedItem() == null) return;
		select(selector.getSelectedItem());
		close();
	}
}

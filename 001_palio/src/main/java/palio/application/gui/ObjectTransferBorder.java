/*
 * Puts a status label under the given component and keeps it in step with the transfer model. Each
 * listener callback runs update, which reads the model's current state instead of relying on the
 * event.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;

/** A component with a line under it telling while its models load and when they failed. */
public class ObjectTransferBorder extends JComponent implements ObjectTransferListener {
	private final ObjectTransferModel model;
	private final JLabel state = new JLabel();

	public ObjectTransferBorder(JComponent component, ObjectTransferModel model) {
		this.model = model;
		setLayout(new BorderLayout());
		add(component, BorderLayout.CENTER);
		add(state, BorderLayout.SOUTH);
		model.addObjectTransferListener(this);
		update();
	}

	private void update() {
		ObjectTransferState now = model.getObjectTransferState();
		// WAITING shows "..." in gray and FAILED shows "!" in red. Any other state sets no text,
		// and READY also hides the label.
		state.setText(now == ObjectTransferState.WAITING ? "..." : now == ObjectTransferState.FAILED ? "!" : null);
		state.setForeground(now == ObjectTransferState.FAILED ? Color.red : Color.gray);
		state.setVisible(now != ObjectTransferState.READY);
		// Showing or hiding the label changes the layout, so the component is revalidated.
		revalidate();
	}

	public void objectTransferStarted() {
		update();
	}

	public void objectTransferCompleted() {
		update();
	}

	public void objectTransferFailed() {
		update();
	}

	public void objectTransferError(OmeaException e) {
		update();
	}
}

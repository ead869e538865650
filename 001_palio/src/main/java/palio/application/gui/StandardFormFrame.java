package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JPanel;

import palio.application.util.Messages;

import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.util.ValidationException;

/** A frame of a form with OK and Cancel: OK validates the form and closes when performAction succeeds. */
public abstract class StandardFormFrame extends CommonFrame {
	private Form form;

	public StandardFormFrame(String title, int labelWidth) {
		super(title);
	}

	protected abstract Form createForm();

	protected abstract boolean performAction();

	public Form getForm() {
		return form;
	}

	public void setupFrame() {
		form = createForm();
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(createOkButton());
		buttons.add(createCloseButton());
		JPanel pane = new JPanel(new BorderLayout());
		pane.setBorder(Borders.empty6Pixels);
		pane.add(form.getPane(), BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.SOUTH);
		setContentPane(pane);
	}

	public void ok() {
		try {
			if (form instanceof StandardForm) ((StandardForm) form).validateContents();
		} catch (ValidationException e) {
			Messages.showErrorMessage(e.getMessage());
			return;
		}
		if (performAction()) close();
	}

	/** The form shows cleared each time (a creation form of DesignerUsersManager fills the login until the user types one). */
	protected boolean canShowFrame() {
		if (form != null) form.clear();
		return super.canShowFrame();
	}
}

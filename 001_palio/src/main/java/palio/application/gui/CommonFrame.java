/*
 * A JFrame that, when modal, lends its content pane to a JDialog owned by the parent frame instead
 * of showing itself. setVisible first asks canShowFrame and afterwards calls frameWasShown. The
 * close box and close both only hide the window. dispose runs the registered disposables first,
 * then disposes the dialog and the frame.
 */
package palio.application.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import palio.application.util.CommonsLanguage;

import torn.util.Disposables;

/**
 * A frame of the application: closing it calls close(); a modal one shows as a dialog over its parent frame
 * (setVisible blocks like a dialog's while it is shown).
 */
public class CommonFrame extends JFrame {
	private final Disposables disposables = new Disposables();
	private boolean modal;
	private Component parentFrame;
	private JDialog dialog;

	public CommonFrame(String title) {
		super(title);
		// The close box is left to the listener below, so a subclass that overrides close decides
		// what closing does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}

	public void setParentFrame(Component parent) {
		this.parentFrame = parent;
	}

	public void setParentFrameFromComponent(Component component) {
		// For a component that is not a window, its nearest window ancestor is used. Only a Frame
		// can own the dialog; any other window gives an ownerless dialog.
		setParentFrame(component instanceof Window ? component : SwingUtilities.getWindowAncestor(component));
	}

	public Disposables getDisposables() {
		return disposables;
	}

	public JButton createOkButton() {
		JButton button = new JButton(CommonsLanguage.getText("generics.ok"));
		button.addActionListener(e -> ok());
		return button;
	}

	public JButton createCloseButton() {
		JButton button = new JButton(CommonsLanguage.getText("generics.close"));
		button.addActionListener(e -> close());
		return button;
	}

	public void ok() {
		close();
	}

	public void close() {
		setVisible(false);
	}

	protected boolean canShowFrame() {
		return true;
	}

	protected void frameWasShown() {
	}

	public void setVisible(boolean visible) {
		// canShowFrame can veto showing; hiding is never vetoed.
		if (visible && !canShowFrame()) return;
		if (!modal) {
			super.setVisible(visible);
			if (visible) frameWasShown();
			return;
		}
		if (!visible) {
			if (dialog != null) dialog.setVisible(false);
			return;
		}
		// The dialog is built once, on the first modal show, with the title, parent and location
		// the frame has at that moment.
		if (dialog == null) {
			dialog = new JDialog(parentFrame instanceof Frame ? (Frame) parentFrame : null, getTitle(), true);
			dialog.setContentPane(getContentPane());
			dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
			dialog.pack();
			dialog.setLocation(getLocation());
		}
		// frameWasShown is queued before the blocking setVisible(true), so it runs on the event
		// thread while the modal dialog is open, not after it closes.
		SwingUtilities.invokeLater(this::frameWasShown);
		dialog.setVisible(true);
	}

	public boolean isVisible() {
		// Once a modal frame has built its dialog, its visibility is the dialog's.
		return modal && dialog != null ? dialog.isVisible() : super.isVisible();
	}

	public void dispose() {
		disposables.dispose();
		if (dialog != null) dialog.dispose();
		super.dispose();
	}
}

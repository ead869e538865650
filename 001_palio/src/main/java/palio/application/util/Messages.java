/*
 * Wraps JOptionPane and uses the application title as the title of every dialog; error texts come
 * from ErrorTranslator, so a throwable's causes are included. confirm returns true only for Yes,
 * so closing the dialog counts as No. Plain error boxes have no parent component, while the other
 * boxes use the component they are given.
 */
package palio.application.util;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import palio.application.Home;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;

/** Message boxes of the application. */
public class Messages {

	public static boolean confirm(Component parent, String question) {
		return JOptionPane.showConfirmDialog(parent, question, Home.getApplicationTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	public static void showErrorMessage(Throwable error) {
		showErrorMessage(ErrorTranslator.getErrorMessage(error));
	}

	public static void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(null, message, Home.getApplicationTitle(), JOptionPane.ERROR_MESSAGE);
	}

	public static void showErrorMessage(String message, Throwable error) {
		// Example: "Save failed" with an error whose message is "timeout" shows "Save failed:
		// timeout".
		showErrorMessage(message + ": " + ErrorTranslator.getErrorMessage(error));
	}

	public static void showInfoMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, Home.getApplicationTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showWarningMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, Home.getApplicationTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/** From now on, shows the errors of the model's transfers while the parent shows (not those of a closed session's loaders). */
	public static void showTransferErrors(final Component parent, ObjectTransferModel model) {
		model.addObjectTransferListener(new ObjectTransferListener() {
			public void objectTransferStarted() {
			}

			public void objectTransferCompleted() {
			}

			public void objectTransferFailed() {
			}

			public void objectTransferError(final OmeaException e) {
				// The box is shown from the event thread, whatever thread reports the error;
				// isShowing is tested when the posted code runs, so an error for a window closed
				// by then shows nothing.
				SwingUtilities.invokeLater(() -> {
					if (parent.isShowing()) JOptionPane.showMessageDialog(parent, ErrorTranslator.getErrorMessage(e), Home.getApplicationTitle(), JOptionPane.ERROR_MESSAGE);
				});
			}
		});
	}
}

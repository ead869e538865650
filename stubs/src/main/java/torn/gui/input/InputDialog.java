/* Small replacement for the maker's torn.gui library: a modal dialog asking for one input. */
package torn.gui.input;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class InputDialog {

	public static Object getUserInput(Component parent, String title, InputElement element) {
		return getUserInput(parent, title, element, null);
	}

	/** The element's value once the user confirms one that validates; null when the user cancels. */
	public static Object getUserInput(Component parent, String title, final InputElement element, InputValidator validator) {
		JOptionPane pane = new JOptionPane(element.getComponent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(parent, title);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				element.focus();
			}
		});
		try {
			while (true) {
				pane.setValue(JOptionPane.UNINITIALIZED_VALUE);
				dialog.setVisible(true);
				if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) return null;
				if (validator == null || validator.validate(element)) return element.getValue();
			}
		} finally {
			dialog.dispose();
		}
	}
}

package palio.application.gui;

import java.awt.Window;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import torn.util.Disposables;

public class CommonUIManager {

	/** Updates the window when the look and feel changes, until the disposables are disposed. */
	public static void installLookAndFeelHandler(final Window window, Disposables disposables) {
		final PropertyChangeListener listener = e -> {
			if ("lookAndFeel".equals(e.getPropertyName())) SwingUtilities.updateComponentTreeUI(window);
		};
		UIManager.addPropertyChangeListener(listener);
		disposables.add(() -> UIManager.removePropertyChangeListener(listener));
	}
}

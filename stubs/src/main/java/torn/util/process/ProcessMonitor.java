/* Small replacement for the maker's torn.util library: runs a process on its own thread, with a wait dialog while it lasts over half a second. */
package torn.util.process;

import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ProcessMonitor {
	private final String waitText;
	private final Runnable process;
	private Component parent;

	public ProcessMonitor(String waitText, Runnable process) {
		this.waitText = waitText;
		this.process = process;
	}

	public void setWaitDialogParent(Component parent) {
		this.parent = parent;
	}

	/** Starts the process; call it on the event thread. */
	public void start() {
		final JDialog dialog = new JDialog(parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
		JLabel label = new JLabel(waitText);
		label.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));
		dialog.add(label);
		dialog.setUndecorated(true);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		final Timer timer = new Timer(500, e -> dialog.setVisible(true));
		timer.setRepeats(false);
		timer.start();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					process.run();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							timer.stop();
							dialog.dispose();
						}
					});
				}
			}
		}, waitText);
		thread.setDaemon(true);
		thread.start();
	}
}

package palio.application.util;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.SwingUtilities;

import torn.omea.utils.BackgroundProcess;

/** A background process showing the wait cursor (and its text as a tool tip) on a component while it runs. */
public abstract class MonitoredBackgroundProcess extends BackgroundProcess {
	private final Component parent;
	private final String waitText;

	public MonitoredBackgroundProcess(String name, boolean daemon, Component parent, String waitText) {
		super(name, daemon);
		this.parent = parent;
		this.waitText = waitText;
	}

	public void start() {
		waiting(true);
		super.start();
	}

	private void waiting(final boolean yes) {
		SwingUtilities.invokeLater(() -> {
			parent.setCursor(yes ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
			if (parent instanceof javax.swing.JComponent) ((javax.swing.JComponent) parent).setToolTipText(yes ? waitText : null);
		});
	}

	/** Runs the code on the event thread unless the process is canceled by then; the last one ends the wait. */
	protected void executeGUI_ifNotCancelled(final Runnable code) {
		SwingUtilities.invokeLater(() -> {
			if (!isCanceled()) code.run();
		});
		waiting(false);
	}

	protected void executeGUI_anyway(Runnable code) {
		SwingUtilities.invokeLater(code);
		waiting(false);
	}
}

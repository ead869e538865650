package solvitix.modules.tasks;

import java.awt.Frame;

/** The state and stack of a running task (the tasks module's issue brings it). */
public class ViewTaskStateDialog {

	public ViewTaskStateDialog(Frame owner, Long taskId, Thread.State state, StackTraceElement[] stackTrace) {
		throw new UnsupportedOperationException("[designer-modules]");
	}
}

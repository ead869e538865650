/*
 * Builds and shows, all in its constructor, a dialog titled with the task id. It shows the thread
 * state above a read-only, scrollable text of the stack frames, one "at " line per frame, and a
 * button that disposes it. Creating an instance is enough to display it.
 */
package solvitix.modules.tasks;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;

/** Shows the state of a running task's thread and its stack. */
public class ViewTaskStateDialog extends JDialog {

	public ViewTaskStateDialog(Frame owner, Long taskId, Thread.State state, StackTraceElement[] stackTrace) {
		super(owner, Language.getText("tasks.view-state") + " - " + taskId);
		// Each frame's toString becomes one line. An empty stack gives an empty text area.
		StringBuilder text = new StringBuilder();
		for (StackTraceElement element : stackTrace)
			text.append("at ").append(element).append('\n');
		JTextArea stack = new JTextArea(text.toString());
		stack.setEditable(false);
		JButton close = new JButton(CommonsLanguage.getText("generics.close"));
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(close);
		setContentPane(Swing.border(Swing.borderVertical(8, new JLabel(state.toString()), Swing.scrollable(stack, 600, 300), buttons), Borders.empty8Pixels));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack runs before setLocationRelativeTo, so the final size is known when the dialog is
		// centred on the owner.
		pack();
		setLocationRelativeTo(owner);
		// The dialog is shown from the constructor, so the caller needs no further step after new.
		setVisible(true);
	}
}

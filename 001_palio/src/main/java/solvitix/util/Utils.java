package solvitix.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/** Swing helpers of the Designer. */
public class Utils {

	public static JSplitPane createVerticalSplit(Component top, Component bottom, float weight) {
		return split(JSplitPane.VERTICAL_SPLIT, top, bottom, weight);
	}

	public static JSplitPane createHorizontalSplit(Component left, Component right, float weight) {
		return split(JSplitPane.HORIZONTAL_SPLIT, left, right, weight);
	}

	private static JSplitPane split(int orientation, Component a, Component b, float weight) {
		JSplitPane split = new JSplitPane(orientation, a, b);
		split.setResizeWeight(weight);
		return split;
	}

	/** The frame's buttons, on the right. */
	public static Component createMainButtonBar(Object[] buttons) {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (Object button : buttons)
			bar.add((JButton) button);
		return bar;
	}

	/** An invisible component of the width, so that its container is at least as wide. */
	public static Component createHorizontalStretcher(int width) {
		return Box.createRigidArea(new Dimension(width, 0));
	}

	/** Runs the listener on a double click in the component or in its children. */
	public static void onDoubleClick(Component component, final ActionListener listener) {
		MouseAdapter adapter = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) listener.actionPerformed(null);
			}
		};
		component.addMouseListener(adapter);
		if (component instanceof JComponent)
			for (Component child : ((JComponent) component).getComponents())
				onDoubleClick(child, listener);
	}
}

package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/** Layout helpers. */
public class Swing {

	/** West, center and east (each may be null) with the gap between them. */
	public static JPanel borderHorizontal(int gap, Component west, Component center, Component east) {
		JPanel panel = new JPanel(new BorderLayout(gap, gap));
		if (west != null) panel.add(west, BorderLayout.WEST);
		if (center != null) panel.add(center, BorderLayout.CENTER);
		if (east != null) panel.add(east, BorderLayout.EAST);
		return panel;
	}

	/** North, center and south (each may be null) with the gap between them. */
	public static JPanel borderVertical(int gap, Component north, Component center, Component south) {
		JPanel panel = new JPanel(new BorderLayout(gap, gap));
		if (north != null) panel.add(north, BorderLayout.NORTH);
		if (center != null) panel.add(center, BorderLayout.CENTER);
		if (south != null) panel.add(south, BorderLayout.SOUTH);
		return panel;
	}

	public static JSplitPane splitVertical(Component top, Component bottom) {
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
		split.setResizeWeight(0.5);
		return split;
	}

	/** A tool bar of the actions' buttons (icons only, named by their tool tips, when the action has one), "-" for a separator. */
	public static JToolBar toolBar(boolean floatable, boolean vertical, Object[] actions) {
		JToolBar bar = new JToolBar(vertical ? JToolBar.VERTICAL : JToolBar.HORIZONTAL);
		bar.setFloatable(floatable);
		bar.setBorderPainted(false);
		for (Object action : actions)
			if ("-".equals(action))
				bar.addSeparator();
			else {
				JButton button = bar.add((Action) action);
				if (button.getIcon() == null) button.setText((String) ((Action) action).getValue(Action.NAME));
				else if (button.getToolTipText() == null) button.setToolTipText((String) ((Action) action).getValue(Action.NAME));
			}
		return bar;
	}

	public static JSplitPane splitHorizontal(Component left, Component right) {
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, right);
		split.setResizeWeight(0.5);
		return split;
	}

	/** The component in a scroll pane of the preferred size. */
	public static JScrollPane scrollable(Component component, int width, int height) {
		JScrollPane scroll = new JScrollPane(component);
		scroll.setPreferredSize(new Dimension(width, height));
		return scroll;
	}

	public static JPanel border(Component component, Border border) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(component);
		panel.setBorder(border);
		return panel;
	}
}

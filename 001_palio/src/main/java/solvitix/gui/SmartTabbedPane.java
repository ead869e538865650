package solvitix.gui;

import javax.swing.JTabbedPane;

/** The Designer's tabbed pane: tabs scroll rather than wrap. */
public class SmartTabbedPane extends JTabbedPane {
	public SmartTabbedPane() {
		super(TOP, SCROLL_TAB_LAYOUT);
	}
}

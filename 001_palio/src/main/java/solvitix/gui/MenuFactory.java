package solvitix.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import palio.application.gui.Borders;
import palio.application.gui.Swing;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.SlidePane;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.selectors.Selector;

public class MenuFactory {
	/** Appends a toolbar component on top of the pane of the provided
	 *  selector and returns the selector with its pane replaced by the combined one.
	 */
	private static Selector appendTopComponent(Selector selector, Component toolBar) {
		// The toolbar goes to the north and the original selector pane fills the center. The
		// returned selector exposes this combined panel as its pane.
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(toolBar, BorderLayout.NORTH);
		pane.add(selector.getPane(), BorderLayout.CENTER);
		return ComponentFactory.replaceSelectorPane(selector, pane);
	}

	/** Appends a small menu on top of the selector, with the given name in the
	 *  center and toolbars of the given actions on the left and on the right.
	 */
	public static Selector appendSmallTopMenu(Selector selector, String name, Object[] leftActions, Object[] rightActions) {
		JPanel menu = new JPanel(new BorderLayout());
		// A null action array omits that side's toolbar entirely.
		if (leftActions != null) {
			menu.add(Swing.toolBar(false, false, leftActions), BorderLayout.WEST);
		}

		JLabel label = new JLabel(name);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		menu.add(label, BorderLayout.CENTER);

		if (rightActions != null) {
			menu.add(Swing.toolBar(false, false, rightActions), BorderLayout.EAST);
		}
		// In the north slot of a BorderLayout only the preferred height counts, since the width is
		// stretched. This keeps the menu bar 26 px tall.
		menu.setPreferredSize(new Dimension(26, 26));
		return appendTopComponent(selector, menu);
	}

	/** Appends a small button menu on top of the selector and a sliding bar of
	 *  equally sized buttons below it.
	 */
	public static Selector appendSmallTopMenuAndBigBottomMenu(Selector selector, Object[] leftActions, Object[] rightActions, Object[] bottomActions) {
		Insets emptyMargin = new Insets(0, 0, 0, 0);
		ButtonPane menu1 = GUIUtils.createButtonBar(0, 2, false, emptyMargin, leftActions);
		ButtonPane menu2 = GUIUtils.createButtonBar(0, 2, false, emptyMargin, rightActions);

		JPanel topMenu = new JPanel(new BorderLayout());
		topMenu.setBorder(Borders.empty2Pixels);
		topMenu.add(menu1, BorderLayout.WEST);
		// The glue fills the center so the two button bars are pushed to opposite edges.
		topMenu.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
		topMenu.add(menu2, BorderLayout.EAST);

		ButtonPane bottomMenu = GUIUtils.createButtonBar(0, 0, true, new Insets(2, 8, 2, 8), bottomActions);

		bottomMenu.setBorder(Borders.empty6Pixels);
		bottomMenu.setAllButtonsHaveEqualSize(true);
		// All bottom buttons share one size, at least 60 px wide.
		bottomMenu.setMinimumButtonWidth(60);

		JPanel pane = new JPanel(new BorderLayout());
		pane.add(selector.getPane(), BorderLayout.CENTER);
		pane.add(topMenu, BorderLayout.NORTH);
		// Wrapping the bottom bar in a SlidePane.
		pane.add(new SlidePane(bottomMenu), BorderLayout.SOUTH);

		return ComponentFactory.replaceSelectorPane(selector, pane);
	}

	/** Appends a sliding bar of equally sized buttons below the selector.
	 */
	public static Selector appendBigBottomMenu(Selector selector, Object[] actions) {
		ButtonPane menu = GUIUtils.createButtonBar(0, 0, true, new Insets(2, 8, 2, 8), actions);

		menu.setBorder(Borders.empty6Pixels);
		menu.setAllButtonsHaveEqualSize(true);
		menu.setMinimumButtonWidth(60);

		JPanel pane = new JPanel(new BorderLayout());
		pane.add(selector.getPane(), BorderLayout.CENTER);
		pane.add(new SlidePane(menu), BorderLayout.SOUTH);

		return ComponentFactory.replaceSelectorPane(selector, pane);
	}
}

/* Small replacement for the maker's torn.gui library: Swing helpers (menus, button bars, window placement). */
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTree;

public class GUIUtils {

	/** A menu of actions, "-" for a separator and sub-menus. */
	public static JMenu createMenu(String name, Object[] items) {
		JMenu menu = new JMenu(name);
		for (Object item : items)
			if ("-".equals(item))
				menu.addSeparator();
			else if (item instanceof JMenuItem)
				menu.add((JMenuItem) item);
			else
				menu.add(createMenuItem((Action) item));
		return menu;
	}

	/** A menu item of the action, with its "MenuItemIcon" when it has one. */
	public static JMenuItem createMenuItem(Action action) {
		JMenuItem item = new JMenuItem(action);
		if (action.getValue("MenuItemIcon") != null)
			item.setIcon((Icon) action.getValue("MenuItemIcon"));
		return item;
	}

	public static ButtonPane createButtonBar(boolean horizontal, Object[] actions) {
		return createButtonBar(0, 4, horizontal, new Insets(2, 8, 2, 8), actions);
	}

	public static ButtonPane createButtonBar(int alignment, int gap, boolean text, Insets margin, Object[] actions) {
		ButtonPane pane = new ButtonPane(gap);
		if (actions != null)
			for (Object action : actions) {
				AbstractButton button = action instanceof AbstractButton ? (AbstractButton) action : new JButton((Action) action);
				button.setMargin(margin);
				if (!text && button.getIcon() != null)
					button.setText(null);
				pane.add(button);
			}
		return pane;
	}

	public static JPanel createVerticalPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	public static void centerOn(Window window, Component component) {
		window.setLocationRelativeTo(component);
		adjustOnScreen(window);
	}

	public static void centerOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/** Moves the window so that it lies on the screen. */
	public static void adjustOnScreen(Window window) {
		if (GraphicsEnvironment.isHeadless()) return;
		Rectangle screen = window.getGraphicsConfiguration().getBounds();
		Dimension size = window.getSize();
		int x = Math.max(screen.x, Math.min(window.getX(), screen.x + screen.width - size.width));
		int y = Math.max(screen.y, Math.min(window.getY(), screen.y + screen.height - size.height));
		window.setLocation(x, y);
	}

	public static void expandAll(JTree tree) {
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}

	/** A tool bar button of the action: its icon, or its name when it has none. */
	public static JComponent createToolBarButton(Action action) {
		JButton button = new JButton(action);
		button.setFocusable(false);
		if (button.getIcon() != null) button.setText(null);
		return button;
	}
}

/* Small replacement for the maker's torn.gui library: a list shown in a popup under a component. */
package torn.gui;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class PopupList {
	private final JComponent invoker;
	private final JList list;
	private final JPopupMenu popup = new JPopupMenu();

	public PopupList(JComponent invoker, JList list) {
		this.invoker = invoker;
		this.list = list;
		popup.add(new JScrollPane(list));
	}

	/** Shows the list at the point of the screen, focused. */
	public void show(Point location) {
		Point point = new Point(location);
		SwingUtilities.convertPointFromScreen(point, invoker);
		popup.show(invoker, point.x, point.y);
		list.requestFocusInWindow();
	}

	public void hide() {
		popup.setVisible(false);
	}
}

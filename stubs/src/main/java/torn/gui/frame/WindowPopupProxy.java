/* Small replacement for the maker's torn.gui library: shows a window that a manager makes or reuses. */
package torn.gui.frame;

public interface WindowPopupProxy {
	void popupWindow();
}

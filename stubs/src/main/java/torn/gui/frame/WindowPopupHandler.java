/* Small replacement for the maker's torn.gui library: prepares a pooled window before it shows. */
package torn.gui.frame;

import java.awt.Window;

public interface WindowPopupHandler {
	void prepareWindow(Window window);
}

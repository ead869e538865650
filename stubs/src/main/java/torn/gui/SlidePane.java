/* Small replacement for the maker's torn.gui library: a pane that scrolls its content sideways when it is too wide. */
package torn.gui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class SlidePane extends JScrollPane {

	public SlidePane(Component content) {
		super(content, VERTICAL_SCROLLBAR_NEVER, HORIZONTAL_SCROLLBAR_AS_NEEDED);
		setBorder(null);
	}
}

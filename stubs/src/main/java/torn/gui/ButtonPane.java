/* Small replacement for the maker's torn.gui library: a row of buttons. */
package torn.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

public class ButtonPane extends JPanel {
	private boolean equalSize;
	private int minimumWidth;

	public ButtonPane(int gap) {
		super(new FlowLayout(FlowLayout.LEFT, gap, 0));
	}

	public void setAllButtonsHaveEqualSize(boolean equalSize) {
		this.equalSize = equalSize;
		revalidate();
	}

	public void setMinimumButtonWidth(int width) {
		this.minimumWidth = width;
		revalidate();
	}

	public void doLayout() {
		int width = minimumWidth;
		for (Component button : getComponents()) {
			button.setPreferredSize(null);
			width = Math.max(width, button.getPreferredSize().width);
		}
		for (Component button : getComponents()) {
			Dimension size = button.getPreferredSize();
			button.setPreferredSize(new Dimension(equalSize ? width : Math.max(minimumWidth, size.width), size.height));
		}
		super.doLayout();
	}
}

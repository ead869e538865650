/*
 * A JList that only hands its model to the JList constructor and adds no behavior of its own.
 */
package palio.application.gui;

import javax.swing.JList;
import javax.swing.ListModel;

public class CommonList extends JList {

	public CommonList(ListModel model) {
		super(model);
	}
}

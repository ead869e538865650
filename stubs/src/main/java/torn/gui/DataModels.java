/* Small replacement for the maker's torn.gui library: Swing models of arrays. */
package torn.gui;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ListModel;

public class DataModels {

	public static ComboBoxModel createComboBoxModel(Object[] items) {
		return new DefaultComboBoxModel(items);
	}

	public static ListModel createListModel(Object[] items) {
		DefaultListModel model = new DefaultListModel();
		for (Object item : items)
			model.addElement(item);
		return model;
	}
}

/*
 * A JTable over a table model. The second constructor builds a sortable model from the object
 * list, the content model and the column configuration through SwingModels.
 */
package palio.application.gui;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.ColumnsConfiguration;
import torn.omea.gui.swing.SwingModels;

public class CommonTable extends JTable {

	public CommonTable(TableModel model, boolean editable) {
		super(model);
	}

	public CommonTable(ObjectListModel list, ObjectContentModel content, ColumnsConfiguration columns) {
		this(SwingModels.createSortableTable(list, content, columns), false);
	}
}

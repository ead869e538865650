package solvitix.util;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import torn.gui.frame.WindowPopupProxy;

/** A table cell edited by choosing in a pooled selection frame (the objects' issue brings it). */
public class SelectionFramePopupCellEditor extends AbstractCellEditor implements TableCellEditor {

	public SelectionFramePopupCellEditor(WindowPopupProxy proxy) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public Object getCellEditorValue() {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		throw new UnsupportedOperationException("[designer-objects]");
	}
}

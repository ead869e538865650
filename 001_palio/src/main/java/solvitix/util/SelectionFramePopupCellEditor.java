package solvitix.util;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import torn.gui.frame.WindowPopupProxy;

/** A table cell edited in a pooled selection frame: editing shows the frame; the cell keeps its value. */
public class SelectionFramePopupCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final WindowPopupProxy proxy;
	private Object value;

	public SelectionFramePopupCellEditor(WindowPopupProxy proxy) {
		this.proxy = proxy;
	}

	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		SwingUtilities.invokeLater(() -> {
			proxy.popupWindow();
			stopCellEditing();
		});
		return new JButton(value != null ? value.toString() : "");
	}
}

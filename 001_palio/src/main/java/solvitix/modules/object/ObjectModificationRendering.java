/*
 * Wraps the cell renderer of each listed column of the selector's table so that a row whose object
 * the edit context reports as modified gets its label text prefixed with "* " and set in bold. The
 * wrapper first lets the column's own renderer, or the table's default for the column class,
 * produce the component and only then alters it. A listener on the edit context repaints the whole
 * table on every modification-state change, so the marks appear and vanish with no further calls.
 * The columns must already exist, since they are read by index.
 */
package solvitix.modules.object;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import torn.omea.gui.selectors.FlatSelector;

/** Marks the rows of objects with unsaved changes: bold, with a star before the value. */
public class ObjectModificationRendering {

	public static void install(final FlatSelector selector, final ObjectEditContext editContext, int[] columns) {
		final JTable table = (JTable) selector.getControl();
		for (int column : columns) {
			final TableColumn tableColumn = table.getColumnModel().getColumn(column);
			// Captured before the replacement, because afterwards getCellRenderer returns the
			// wrapper; null means the column relied on the table's default for its class.
			final TableCellRenderer original = tableColumn.getCellRenderer();
			tableColumn.setCellRenderer(new TableCellRenderer() {
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					// The default is resolved at paint time, so the column class reported by the
					// table is used on each call.
					TableCellRenderer renderer = original != null ? original : table.getDefaultRenderer(table.getColumnClass(column));
					Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// Components that are not JLabels are returned untouched, even for modified
					// rows.
					if (editContext.isItemModified(selector.getMapper().getObject(row)) && component instanceof JLabel) {
						JLabel label = (JLabel) component;
						// Applied after the delegate has set the text for this cell, so the star
						// is added once per painting of the cell.
						label.setText("* " + label.getText());
						label.setFont(label.getFont().deriveFont(Font.BOLD));
					}
					return component;
				}
			});
		}
		// Each call of install adds one more listener; the table is repainted once per listener.
		editContext.addModificationStateListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				table.repaint();
			}
		});
	}
}

/*
 * Connects a JTable to the flat selector in the same way as the list variant. The table's current
 * model is wrapped in a delegating model that fires every change again while ignoreSwingRequests
 * is raised, and that passes sorting through when the wrapped model supports it. An optional popup
 * handler listens for mouse presses and releases and selects the object for the row under the
 * pointer through the selector's mapper. It then opens a context menu or reports a double click
 * for the object that ended up selected.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.swing.SortableTableModel;

public class TableSelector extends FlatSelector {

    /**
     * Delegating table model: every read and write, including setValueAt, goes to the wrapped
     * model. That model's change events come back through tableChanged and are fired again to the
     * JTable.
     */
    private class DataModel extends AbstractTableModel implements TableModelListener, SortableTableModel {

        private final TableModel model;

        public DataModel(TableModel model) {
            this.model = model;
            // The JTable now listens only to this wrapper, so without this registration it would
            // not update when the original model changes.
            model.addTableModelListener(this);
        }

        public int getColumnCount() {
            return this.model.getColumnCount();
        }

        public int getRowCount() {
            return this.model.getRowCount();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return this.model.getValueAt(rowIndex, columnIndex);
        }

        public String getColumnName(int column) {
            return this.model.getColumnName(column);
        }

        public Class getColumnClass(int columnIndex) {
            return this.model.getColumnClass(columnIndex);
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return this.model.isCellEditable(rowIndex, columnIndex);
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            this.model.setValueAt(aValue, rowIndex, columnIndex);
        }

        public void tableChanged(TableModelEvent e) {
            ignoreSwingRequests = true; // prevent feedback loop caused by model changes propagation to selection control
            // The same event object is fired again, so its source is still the wrapped model and
            // not this wrapper.
            fireTableChanged(e);
            ignoreSwingRequests = false;
        }

        /**
         * Sorting is reported as available only when the wrapped model is itself sortable;
         * sortTable casts without checking, so callers must check this first or get a
         * ClassCastException.
         */
        public boolean isEnabled() {
            return this.model instanceof SortableTableModel;
        }

        public void sortTable(int columnIndex, boolean ascending) {
            ((SortableTableModel) this.model).sortTable(columnIndex, ascending);
        }
    }

    public TableSelector(JTable control, JComponent pane, ObjectListModel list, ObjectSetModel selectable) {
        super(control, pane, list, selectable);
    }

    /**
     * Wraps the model the JTable holds at this moment; a model set on the table afterwards would
     * not go through the wrapper.
     */
    protected void initializeDataModel() {
        ((JTable) super.control).setModel(new DataModel(((JTable) super.control).getModel()));
    }

    boolean wasPopupHandlerSet = false;

    /**
     * Meant to be called once; the assertion catches a repeat call only when assertions are
     * enabled.
     */
    public void setPopupHandler(final SelectorPopupHandler popupHandler) {
        assert !wasPopupHandlerSet;
        wasPopupHandlerSet = true;

        super.control.addMouseListener(new MouseAdapter() {

            // Both events are handled because the popup trigger comes on press on some platforms
            // and on release on others.
            public void mousePressed(MouseEvent e) {
                mouseEvent((JTable) e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e) {
                mouseEvent((JTable) e.getSource(), e, true);
            }

            private void mouseEvent(JTable table, MouseEvent e, boolean released) {
                // rowAtPoint gives -1 for a point below the last row or in an empty table, and
                // such clicks are ignored.
                int index = table.rowAtPoint(e.getPoint());
                if (index == -1) return;

                // The object comes from the selector's mapper for this row index, not from the
                // table's cell values.
                Object object = TableSelector.this.getMapper().getObject(index);
                TableSelector.this.setSelectedItem(object); // fixme - ovo deselektiuje celu setu kolekciju objektov, aj ked user chce popup menu pre njich

                // Reading the selection back means the menu or double click uses what the selector
                // actually accepted; if nothing is selected, handling stops here.
                object = TableSelector.this.getSelectedItem();
                if (object == null) return;

                if (e.isPopupTrigger()) {

                    JPopupMenu menu = popupHandler.createMenuForObject(object);
                    if (menu != null) TableSelector.this.showMenuLater(menu, e);

                } else if (e.getClickCount() == 2 && released) {

                    // Reached only on the release of a second click, so one double click leads to
                    // exactly one call.
                    popupHandler.performDoubleClick(object);

                }
            }
        });
    }
}

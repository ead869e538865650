package torn.omea.gui.swing;

/**
 * A table model whose rows can be sorted by a column.
 */
public interface SortableTableModel {
    boolean isEnabled();
    void sortTable(int columnIndex, boolean ascending);
}

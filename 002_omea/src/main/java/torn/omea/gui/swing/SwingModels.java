/*
 * Adapts object list models to Swing list and table models, and draws objects in list, tree and
 * table cells. Each adapter passes the list's reset, insert and remove events on as the matching
 * Swing events by index. It also repaints the row of a changed object, found through getIndex.
 * Cell values and renderer texts come from content slots read through slot, which answers null for
 * a missing slot or an unavailable result, so a cell shows empty instead of failing. Each adapter
 * registers itself on its models when it is created.
 */
package torn.omea.gui.swing;

import java.awt.Component;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * Swing models and renderers of the object models. A renderer draws a value with the first content model whose
 * space holds it: its slots "title", "info" (after the title), "icon" and "hint" (the tool tip).
 */
public class SwingModels {

    /** The list's objects as a Swing list; a change of an object (in changes, may be null) repaints it. */
    public static ListModel createList(final ObjectListModel list, ObjectChangesModel changes) {
        // One local instance is both the Swing model and the listener of the captured list, so
        // events reach Swing with indexes taken straight from the list.
        class Model extends AbstractListModel implements ObjectListListener, ObjectChangesListener {
            public int getSize() { return list.getObjectCount(); }
            public Object getElementAt(int index) { return list.getObject(index); }

            /**
             * The range up to Integer.MAX_VALUE covers every index whatever the new size is,
             * because a reset carries no size.
             */
            public void contentChanged(ObjectListModel source) { fireContentsChanged(this, 0, Integer.MAX_VALUE); }
            public void objectInserted(ObjectListModel source, int index, Object object) { fireIntervalAdded(this, index, index); }
            public void objectRemoved(ObjectListModel source, int index, Object object) { fireIntervalRemoved(this, index, index); }

            /**
             * An object not in the list (getIndex gives -1) is ignored; a change to the object at
             * index 3 repaints only row 3.
             */
            public void objectChanged(Object object) {
                int index = list.getIndex(object);
                if (index >= 0) fireContentsChanged(this, index, index);
            }
            public void allObjectsChanged() { fireContentsChanged(this, 0, Integer.MAX_VALUE); }
        }
        Model model = new Model();
        list.addObjectListListener(model);
        // Without a changes model, the list repaints only on the list's own events.
        if (changes != null) changes.addObjectChangesListener(model);
        return model;
    }

    /** The list's objects as table rows, the cells their content of the columns' slots; sorting sorts the list when it can. */
    public static TableModel createSortableTable(final ObjectListModel list, final ObjectContentModel content, final ColumnsConfiguration columns) {
        class Model extends AbstractTableModel implements SortableTableModel, ObjectListListener, ObjectChangesListener {
            public int getRowCount() { return list.getObjectCount(); }
            /**
             * Column count, names and slots are read from the configuration's columns on each
             * call, so they follow that list as it stands.
             */
            public int getColumnCount() { return columns.columns.size(); }
            public String getColumnName(int column) { return columns.columns.get(column).title; }
            /**
             * A cell is the content of the row's object in its column's slot; a slot the model
             * lacks or cannot answer shows as null.
             */
            public Object getValueAt(int row, int column) { return slot(content, list.getObject(row), columns.columns.get(column).slot); }

            /**
             * Sorting works only when the list itself can sort; sortTable casts the list, so
             * callers check isEnabled first.
             */
            public boolean isEnabled() { return list instanceof SortableModel; }
            /**
             * Sorts by the function of the column's slot; the descending comparator is the
             * reversed ascending one, so nulls come last there instead of first.
             */
            public void sortTable(int column, boolean ascending) {
                ((SortableModel) list).sortUsingModels(content.extractSlot(columns.columns.get(column).slot),
                        ascending ? Comparators.default_ascending : Comparators.default_descending);
            }

            public void contentChanged(ObjectListModel source) { fireTableDataChanged(); }
            public void objectInserted(ObjectListModel source, int index, Object object) { fireTableRowsInserted(index, index); }
            public void objectRemoved(ObjectListModel source, int index, Object object) { fireTableRowsDeleted(index, index); }
            public void objectChanged(Object object) {
                int index = list.getIndex(object);
                if (index >= 0) fireTableRowsUpdated(index, index);
            }
            public void allObjectsChanged() { fireTableDataChanged(); }
        }
        Model model = new Model();
        list.addObjectListListener(model);
        // Unlike createList, content changes are always heard, because the cells show that
        // content.
        content.addObjectChangesListener(model);
        return model;
    }

    public static ListCellRenderer createListRenderer(final ObjectContentModel[] contents) {
        // The default renderer first sets colours, border and the value's plain text; draw then
        // replaces text, icon and tool tip if a content model knows the value.
        return new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                return draw(this, contents, value);
            }
        };
    }

    public static TreeCellRenderer createTreeRenderer(final ObjectContentModel[] contents) {
        return new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                return draw(this, contents, value);
            }
        };
    }

    public static TreeCellRenderer createTreeRenderer(ObjectContentModel content) {
        return createTreeRenderer(new ObjectContentModel[] {content});
    }

    public static TableCellRenderer createTableRenderer(final ObjectContentModel[] contents) {
        return new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setIcon(null); // the icon of the cell drawn before
                return draw(this, contents, value);
            }
        };
    }

    /**
     * Only the first content model whose space accepts the value is used; if none does, the label
     * keeps what the default renderer set. With title "Report" and info 3 the text is "Report
     * (3)"; with a null title and info 3 it is " (3)".
     */
    private static JLabel draw(JLabel label, ObjectContentModel[] contents, Object value) {
        for (ObjectContentModel content : contents)
            if (content.getSpace().isValid(value)) {
                Object title = slot(content, value, "title"), info = slot(content, value, "info"), icon = slot(content, value, "icon");
                label.setText((title != null ? title.toString() : "") + (info != null ? " (" + info + ")" : ""));
                // A slot value that is not an Icon leaves the icon the default renderer set, or,
                // in tables, the one just cleared.
                if (icon instanceof Icon) label.setIcon((Icon) icon);
                Object hint = slot(content, value, "hint");
                // A null hint clears the tool tip, so one left from a cell drawn before does not
                // stay.
                label.setToolTipText(hint != null ? hint.toString() : null);
                break;
            }
        return label;
    }

    private static Object slot(ObjectContentModel content, Object value, String slot) {
        // A missing slot gives null without calling getContent; a ResultUnavailableException from
        // getContent also gives null.
        if (!content.containsSlot(slot)) return null;
        try {
            return content.getContent(value, slot);
        } catch (ResultUnavailableException e) {
            return null;
        }
    }
}

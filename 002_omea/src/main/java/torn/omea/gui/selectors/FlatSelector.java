package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

/**
 * A selector over a list or a table showing the objects of an ObjectListModel in its order. The
 * control's selection and the selector's are kept in step both ways; a change that a listener
 * vetoes leaves the former selection in both.
 */
public abstract class FlatSelector extends AdvancedSelector {

    // set while the control's model changes, so that what this does to the control's selection
    // is not taken for the user's choice

    protected boolean ignoreSwingRequests;

    private final ObjectListModel list;

    private class Handler implements ListSelectionListener, SelectionListener, ObjectListListener {

        public void valueChanged(ListSelectionEvent e) {
            if (ignoreSwingRequests || e.getValueIsAdjusting()) return;

            // the lead first: a single selection keeps the object the user chose last

            ListSelectionModel model = selectionModel();
            ArrayList items = new ArrayList();
            if (model.isSelectedIndex(model.getLeadSelectionIndex()))
                items.add(list.getObject(model.getLeadSelectionIndex()));
            for (int i = model.getMinSelectionIndex(); i >= 0 && i <= model.getMaxSelectionIndex(); i++)
                if (model.isSelectedIndex(i) && i != model.getLeadSelectionIndex())
                    items.add(list.getObject(i));
            setSelectedItems(items);
        }

        public void selectionChanged() {  updateControl();  }
        public void someSelectionAdded(Collection items) {  updateControl();  }
        public void someSelectionRemoved(Collection items) {  updateControl();  }

        public void contentChanged(ObjectListModel source) {  listChanged();  }
        public void objectInserted(ObjectListModel source, int index, Object object) {  listChanged();  }
        public void objectRemoved(ObjectListModel source, int index, Object object) {  listChanged();  }
    }

    protected FlatSelector(JComponent control, JComponent pane, ObjectListModel list, ObjectSetModel selectable) {
        super(control, pane, selectable);
        this.list = list;

        Handler handler = new Handler();
        selectionModel().addListSelectionListener(handler);
        addSelectionListener(handler);
        list.addObjectListListener(handler);
        listChanged();
    }

    public ObjectListModel getMapper() {
        return list;
    }

    private ListSelectionModel selectionModel() {
        return control instanceof JTable ? ((JTable) control).getSelectionModel() : ((JList) control).getSelectionModel();
    }

    public void setSelectedItems(Collection items) {
        Object before = getSelectedItem();
        ArrayList old = new ArrayList(getSelectedItems());

        super.setSelectedItems(items);

        // the selected object stayed while the selection changed: a listener vetoed, undo (a list's null entry,
        // chosen, is selected as null)

        if (getSelectedItem() == before && (before != null ? !isSelected(before) : getSelectedItemCount() > 0 && !isSelected(null)))
            super.setSelectedItems(old);
        updateControl();
    }

    // with auto selection, the first object of the list gets selected when nothing is

    private void listChanged() {
        if (isAutoSelectionEnabled() && getSelectedItemCount() == 0 && list.getObjectCount() > 0)
            setSelectedItem(list.getObject(0));
        else
            updateControl();
    }

    // shows the selection in the control, the selected object as its lead (nothing selected is not the null entry)

    private void updateControl() {
        boolean ignoring = ignoreSwingRequests;
        ignoreSwingRequests = true;
        try {
            ListSelectionModel model = selectionModel();
            model.clearSelection();
            for (Object item : getSelectedItems()) {
                int index = list.getIndex(item);
                if (index >= 0 && item != getSelectedItem()) model.addSelectionInterval(index, index);
            }
            int index = isSelected(getSelectedItem()) ? list.getIndex(getSelectedItem()) : -1;
            if (index >= 0) model.addSelectionInterval(index, index);
        } finally {
            ignoreSwingRequests = ignoring;
        }
    }
}

package torn.omea.gui.selectors;

import java.util.Collection;

import javax.swing.JComponent;

import torn.util.VetoException;

public interface Selector {

    Object getSelectedItem();
    void setSelectedItem(Object item) throws VetoException; // this is here to select one item only - in order to appear modal with multi selector

    int getSelectedItemCount();
    Collection getSelectedItems();
    void setSelectedItems(Collection items);

    JComponent getPane(); // for the pane part of the selector
    JComponent getControl(); // for table, tree, list etc.. where appliable

    void addSelectionListener(SelectionListener l);
    void removeSelectionListener(SelectionListener l);

    void addObjectSelectionListener(SelectedObjectListener l);
    void removeObjectSelectionListener(SelectedObjectListener l);

    void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l);
    void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l);

    void setPopupHandler(SelectorPopupHandler popupHandler);
}

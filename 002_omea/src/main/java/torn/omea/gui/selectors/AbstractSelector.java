/*
 * Base selector holding three listener lists. Selection listeners hear the whole selection change,
 * or items added or removed. Vetoable listeners are asked before the selected object changes, and
 * selected-object listeners hear after it has changed. Subclasses call the fire methods, and each
 * walks a copy of its list, so listeners may register or unregister while being told.
 */
package torn.omea.gui.selectors;

import java.util.ArrayList;
import java.util.Collection;

import torn.util.VetoException;

/**
 * Keeps the listeners of a selector and tells them about its changes.
 */
public abstract class AbstractSelector implements Selector {

    /**
     * Lists keep registration order; a listener added twice is told twice, and one remove drops
     * only its first entry.
     */
    private final ArrayList<SelectionListener> selectionListeners = new ArrayList<SelectionListener>(2);
    private final ArrayList<SelectedObjectListener> objectListeners = new ArrayList<SelectedObjectListener>(2);
    private final ArrayList<VetoableSelectedObjectListener> vetoableListeners = new ArrayList<VetoableSelectedObjectListener>(2);

    public void addSelectionListener(SelectionListener l) {
        selectionListeners.add(l);
    }

    public void removeSelectionListener(SelectionListener l) {
        selectionListeners.remove(l);
    }

    public void addObjectSelectionListener(SelectedObjectListener l) {
        objectListeners.add(l);
    }

    public void removeObjectSelectionListener(SelectedObjectListener l) {
        objectListeners.remove(l);
    }

    public void addVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
        vetoableListeners.add(l);
    }

    public void removeVetoableObjectSelectionListener(VetoableSelectedObjectListener l) {
        vetoableListeners.remove(l);
    }

    protected void fireSelectionChanged() {
        for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners))
            l.selectionChanged();
    }

    protected void fireSomeSelectionAdded(Collection items) {
        for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners))
            l.someSelectionAdded(items);
    }

    protected void fireSomeSelectionRemoved(Collection items) {
        for (SelectionListener l : new ArrayList<SelectionListener>(selectionListeners))
            l.someSelectionRemoved(items);
    }

    // asks every vetoable listener; the first veto stops the change and comes out to the caller

    protected void fireSelectedObjectWillChange(Object before, Object after) throws VetoException {
        // Listeners before the vetoing one have already been asked and get no notice of the veto;
        // listeners after it are not asked.
        for (VetoableSelectedObjectListener l : new ArrayList<VetoableSelectedObjectListener>(vetoableListeners))
            l.selectedObjectWillChange(before, after);
    }

    protected void fireSelectedObjectChanged(Object before, Object after) {
        for (SelectedObjectListener l : new ArrayList<SelectedObjectListener>(objectListeners))
            l.selectedObjectChanged(before, after);
    }
}

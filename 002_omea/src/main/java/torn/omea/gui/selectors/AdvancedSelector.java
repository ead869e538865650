package torn.omea.gui.selectors;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.util.VetoException;

public abstract class AdvancedSelector extends AbstractSelector implements ObjectSetListener {

    // this are collections that record selection state
    // ------------------------------------------------

    private HashSet selection = new HashSet(); // with selected items
    private HashSet backSelection = new HashSet(); // items not loaded yet in a table/list model
    private Collection unmodifiableSelection = Collections.unmodifiableSet(selection);


    // main selected object, backup object and helper methods
    // ------------------------------------------------------

    private Object selected = null;
    private Object backSelected = null;

    private void clearBackstage() {
        backSelection.clear();
        backSelected = null;
    }


    // constructor invoked by subclasses
    // ---------------------------------

    protected final JComponent control;
    protected final JComponent pane;
    private final ObjectSetModel selectable;

    protected AdvancedSelector(JComponent control, JComponent pane, ObjectSetModel selectable) {
        this.control = control;
        this.pane = pane;
        this.selectable = selectable;

        if (selectable != null)
            selectable.addObjectSetListener(this);

        initializeDataModel();
    }

    protected abstract void initializeDataModel();


    // listener implementation that keeps internal collections
    // synchronized with the selectable's content
    // -------------------------------------------------------

    public void contentChanged() {

        boolean selectionChanged = false;
        LinkedList selectedToBack = null;

        // check all currently selected objects, if some is not listed in the selectable pool,
        // remove it from selection and move it tothe backstage

        for (Iterator i = selection.iterator(); i.hasNext();) {
            Object object = i.next();
            if (!selectable.contains(object)) {
                i.remove();
                if (selectedToBack == null)
                    selectedToBack = new LinkedList();
                selectedToBack.add(object);
                selectionChanged = true;
            }
        }

        // check all currently backstage objects, if some of them is listed, make the object selected

        for (Iterator i = backSelection.iterator(); i.hasNext();) {
            Object object = i.next();
            if (selectable.contains(object)) {
                i.remove();
                if (!multipleSelectionEnabled)
                    selection.clear();
                selection.add(object);
                selectionChanged = true;
            }
        }

        // later, because the selection iteration would be broken - this could happen if an object
        // goes from the select/back/select sequence, where the object should be not moved in the backstage

        if (selectedToBack != null)
            backSelection.addAll(selectedToBack);

        // notify if some hasty changes happened

        if (selectionChanged)
            fireSelectionChanged();

        // verify if currently selected object is still available, move it to the backstage if necessary

        checkSelected(false);
    }


    // fixme
    // applied to some known selectors - in selector derivatives, check if getDefaultObject should not be used instead of automatic default object selection !!!

    protected Object defaultObject() {
        return selection.isEmpty() ? null : selection.iterator().next();
    }

    private void checkSelected(boolean userAction) {

        if (selected != null) {
            if (!selection.contains(selected)) {

                if (userAction) { // if some item was selected, try to find another one if possible

                    Object defaultObject = defaultObject();

                    try {
                        fireSelectedObjectWillChange(selected, defaultObject);
                        backSelected = null; // discard backup selection - we have another one now
                        Object old = selected;
                        selected = defaultObject;
                        fireSelectedObjectChanged(old, selected);
                    } catch (VetoException vx) {
                        // ignore
                    }

                } else { // if currently selected object is missing in selectable set, move it to the backdrop

                    try {
                        fireSelectedObjectWillChange(selected, null);
                        backSelected = selected;
                        selected = null;
                        fireSelectedObjectChanged(backSelected, null);
                    } catch (VetoException vx) {
                        // ignore
                    }

                }
            }

        } else {

            if (backSelected != null && selection.contains(backSelected)) { // try to resurrect backup selection

                try {
                    fireSelectedObjectWillChange(selected, backSelected);
                    Object old = selected;
                    selected = backSelected;
                    backSelected = null;
                    fireSelectedObjectChanged(old, selected);
                } catch (VetoException vx) {
                    // ignore
                }

            } else if (backSelected == null && !selection.isEmpty()) { // try to find an oject why not

                Object defaultObject = defaultObject();

                try {
                    fireSelectedObjectWillChange(null, defaultObject);
                    selected = defaultObject;
                    fireSelectedObjectChanged(null, selected);
                } catch (VetoException vx) {
                    // ignore
                }
            }
        }
    }

    public void objectInserted(Object object) {

        if (backSelection.contains(object)) {

            backSelection.remove(object);

            if (multipleSelectionEnabled || selection.isEmpty()) {
                selection.add(object);
                fireSomeSelectionAdded(Collections.singleton(object));
                checkSelected(false);
            }
        }
    }

    public void objectRemoved(Object object) {

        if (selection.contains(object)) {
            selection.remove(object);
            backSelection.add(object);
            fireSomeSelectionRemoved(Collections.singleton(object));
        }

        checkSelected(false);
    }

    private void clearIfSingleSelection() {
        if (!multipleSelectionEnabled) {
            if (!selection.isEmpty()) {
                Collection old = Collections.singleton(selection.iterator().next());
                selection.clear();
                fireSomeSelectionRemoved(old);
            }
        }
    }


    // single selection interface implementation
    // -----------------------------------------

    public Object getSelectedItem() {
        return selected;
    }

    public void setSelectedItem(Object object) {
        setSelectedItems(object != null ? Collections.singleton(object) : Collections.EMPTY_SET);
    }

    protected void addSelectedItem(Object item) {
        clearBackstage();
        clearIfSingleSelection();
        selection.add(item);
        fireSomeSelectionAdded(Collections.singleton(item));
        checkSelected(true);
    }

    protected void removeSelectedItem(Object o) {
        clearBackstage();
        selection.remove(o);
        fireSomeSelectionRemoved(Collections.singleton(o));
        checkSelected(true);
    }


    // new multiselection interface implementation

    protected void addSelectedItems(Collection toAdd) {
        clearBackstage();
        clearIfSingleSelection();
        if (multipleSelectionEnabled) {
            selection.addAll(toAdd);
            fireSomeSelectionAdded(toAdd);
        } else {
            Object selected = toAdd.iterator().next();
            this.selection.add(selected);
            fireSomeSelectionAdded(Collections.singleton(selected));
        }
        checkSelected(true);
    }

    protected void removeSelectedItems(Collection toRemove) {
        clearBackstage();
        this.selection.removeAll(toRemove);
        fireSomeSelectionRemoved(toRemove);
        checkSelected(true);
    }

    public int getSelectedItemCount() {
        return this.selection.size();
    }

    public boolean isSelected(Object item) {
        return this.selection.contains(item);
    }

    public Collection getSelectedItems() {
        return this.unmodifiableSelection;
    }

    public void setSelectedItems(Collection what) {
        clearBackstage();

        ArrayList old = this.selection.isEmpty() ? null : new ArrayList(this.selection);

        this.selection.clear();

        if (old != null)
            fireSomeSelectionRemoved(old);

        for (Iterator i = what.iterator(); i.hasNext();) {
            Object object = i.next();
            if (this.selectable == null || this.selectable.contains(object)) {
                this.selection.add(object);
                if (!multipleSelectionEnabled) {
                    fireSomeSelectionAdded(Collections.singleton(object));
                    break;
                }
            } else {
                this.backSelection.add(object);
            }
        }

        if (multipleSelectionEnabled)
            this.fireSomeSelectionAdded(this.unmodifiableSelection);

        checkSelected(true);
    }


    // man interface implementation
    // ----------------------------

    public JComponent getControl() {
        return this.control;
    }

    public JComponent getPane() {
        return this.pane;
    }


    // configuration options

    private boolean autoSelectionEnabled = false;

    public boolean isAutoSelectionEnabled() {
        return autoSelectionEnabled;
    }

    public void setAutoSelectionEnabled(boolean yes) {
        this.autoSelectionEnabled = yes;
    }


    private boolean multipleSelectionEnabled = false;

    public void setMultipleSelectionEnabled(boolean enable) {
        this.multipleSelectionEnabled = enable;
        if (!enable)
            setSelectedItem(this.selected);
    }

    public boolean isMultipleSelectionEnabled() {
        return this.multipleSelectionEnabled;
    }


    // helper method that shows the menu to the user - called by selector derivatives

    protected void showMenuLater(final JPopupMenu menu, final MouseEvent event) { // fixme - break this kind of composition, consider rather a popup abstractfactory to offer one for every selector, allowing for derivative control invocation
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            SwingUtilities.windowForComponent(control).toFront();
            control.requestFocus();
            menu.show(control, event.getX(), event.getY());
        }});
    }
}

/*
 * Wraps one selector at a time behind a single panel, forwarding every query and selection call to
 * it and re-firing its selection, object and veto events as its own. setWrappedSelector swaps the
 * wrapped selector: it detaches listeners from the old one, announces the loss of its selection,
 * then announces the new one's selection before attaching listeners and its pane.
 */
package torn.omea.gui.selectors;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import torn.util.VetoException;

public class SwitchableSelector extends AbstractSelector implements SelectionListener, SelectedObjectListener, VetoableSelectedObjectListener {

    /**
     * Null when nothing is wrapped; queries then return null, 0 or an empty set, and
     * setSelectedItem throws.
     */
    private Selector currentSelector = null; // fixme - allow for multiple selectors, same time, using a cachce and map here instead

    private final JPanel pane = new JPanel(new BorderLayout());

    public JComponent getPane() {
        return this.pane;
    }

    public JComponent getControl() {
        return this.currentSelector != null ? this.currentSelector.getControl() : null;
    }

    public Object getSelectedItem() {
        return this.currentSelector != null ? this.currentSelector.getSelectedItem() : null;
    }

    /**
     * With no wrapped selector the request is refused through VetoException instead of being
     * dropped silently.
     */
    public void setSelectedItem(Object item) throws VetoException {

        if (this.currentSelector != null)
            this.currentSelector.setSelectedItem(item);
        else
            throw new VetoException("No selector set");
    }

    public int getSelectedItemCount() {
        return this.currentSelector != null ? this.currentSelector.getSelectedItemCount() : 0;
    }

    public Collection getSelectedItems() {
        return this.currentSelector != null ? this.currentSelector.getSelectedItems() : Collections.EMPTY_SET;
    }

    public void setSelectedItems(Collection items) {

        // Unlike setSelectedItem, a call with no wrapped selector is ignored without an error.
        if (this.currentSelector != null)
            this.currentSelector.setSelectedItems(items);
    }

    public void setWrappedSelector(Selector selector) {

        // 1. detach listeners from previous selector, if such is set

        if (this.currentSelector != null) {
            this.currentSelector.removeObjectSelectionListener(this);
            this.currentSelector.removeVetoableObjectSelectionListener(this);
            this.currentSelector.removeSelectionListener(this);

            Selector oldSelector = this.currentSelector;
            // Cleared before firing, so listeners that query this selector during the events
            // already see null and empty results.
            this.currentSelector = null;

            fireSelectionChanged();
            // The old item is reported as changing to null without a prior will-change event, so
            // swapping selectors cannot be vetoed.
            if (oldSelector.getSelectedItem() != null)
                fireSelectedObjectChanged(oldSelector.getSelectedItem(), null);
        }

        // 2. remove previously created ui widget (if any)

        this.pane.removeAll();

        // 3. setup new widget and listeners

        if (selector != null) {
            // Set before firing, so listeners that query this selector see the new selector's
            // state.
            this.currentSelector = selector;

            fireSelectionChanged();
            if (this.currentSelector.getSelectedItem() != null)
                fireSelectedObjectChanged(null, this.currentSelector.getSelectedItem());

            this.currentSelector.addObjectSelectionListener(this);
            this.currentSelector.addVetoableObjectSelectionListener(this);
            this.currentSelector.addSelectionListener(this);

            this.pane.add(this.currentSelector.getPane(), BorderLayout.CENTER);
        }

        // The panel's children changed, so it must be revalidated and repainted for the new pane
        // to appear.
        this.pane.validate();
        this.pane.repaint();
    }

    public void selectionChanged() {
        fireSelectionChanged();
    }

    public void someSelectionRemoved(Collection items) {
        fireSomeSelectionRemoved(items);
    }

    public void someSelectionAdded(Collection items) {
        fireSomeSelectionAdded(items);
    }

    public void selectedObjectChanged(Object previous, Object next) {
        fireSelectedObjectChanged(previous, next);
    }

    /**
     * A VetoException from this selector's listeners propagates back to the wrapped selector,
     * letting it cancel its own change.
     */
    public void selectedObjectWillChange(Object before, Object after) throws VetoException {
        fireSelectedObjectWillChange(before, after);
    }

    public void setPopupHandler(SelectorPopupHandler popuphandler) {
        throw new UnsupportedOperationException("Cannot set popup handler to this selector");
    }
}

package torn.omea.gui.selectors;

import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import torn.util.ListenerList;
import torn.util.VetoException;

// fixme  - can this have problems, if the detail selector gets modified by other means then the cascading events?

public class CascadeSelector extends AbstractSelector {

    // cascade handler interface
    // -------------------------

    public interface CascadeHandler {

        boolean willDetailSelectionChange(CascadeSelector self, Object previousMaster, Object nextMaster);

        void adjustMasterSelector(CascadeSelector self, Object nextDetail);
        void adjustDetailSelector(CascadeSelector self, Object nextMaster);
    }


    // member variables to record state

    private final Selector masterSelector;
    private final Selector detailSelector;
    private final CascadeHandler cascadeHandler;

    // member variable that is created by derivatives
    // in order to show selectors in own ways

    private final JComponent pane;

    // handlers that forward invents to listeners monitoring the cascade selector

    final class MasterHandler implements SelectedObjectListener, VetoableSelectedObjectListener {

        public void selectedObjectWillChange(Object before, Object after) throws VetoException {

            // no swing action in progress and master selector object will
            // indeed change, then notify cascade selector it will too

            if (!masterVetoDisabled && cascadeHandler.willDetailSelectionChange(CascadeSelector.this, before, after))
                fireSelectedObjectWillChange(detailSelector.getSelectedItem(), null);
        }

        public void selectedObjectChanged(Object before, Object after) {
            try {

                // master object changed, so disable veto forwarding to prevent
                // recursion in selector code

                detailVetoDisabled = true;
                cascadeHandler.adjustDetailSelector(CascadeSelector.this, after);

            } finally {
                detailVetoDisabled = false;
            }
        }
    }

    final class DetailHandler implements SelectedObjectListener, SelectionListener, VetoableSelectedObjectListener {

        public void selectedObjectWillChange(Object before, Object after) throws VetoException {
            if (!detailVetoDisabled && !selectItemProxyDisabled)
                fireSelectedObjectWillChange(before, after);
        }

        public void selectedObjectChanged(Object before, Object after) {
            if (!selectItemProxyDisabled)
                fireSelectedObjectChanged(before, after);
        }

        public void selectionChanged() {
            fireSelectionChanged();
        }

        public void someSelectionAdded(Collection selection) {
            fireSomeSelectionAdded(selection);
        }

        public void someSelectionRemoved(Collection selection) {
            fireSomeSelectionRemoved(selection);
        }
    }


    // constructor that gets two created selectors and powerful cascade listener

    public CascadeSelector(Selector masterSelector, Selector detailSelector, CascadeHandler cascadeHandler) {

        if (masterSelector == null || detailSelector == null || cascadeHandler == null)
            throw new IllegalArgumentException();

        this.masterSelector = masterSelector;
        this.detailSelector = detailSelector;
        this.cascadeHandler = cascadeHandler;
        this.pane = createPane(masterSelector, detailSelector);

        installHandlers();
    }

    private void installHandlers() {
        MasterHandler masterHandler = new MasterHandler();
        this.masterSelector.addVetoableObjectSelectionListener(masterHandler);
        this.masterSelector.addObjectSelectionListener(masterHandler);

        DetailHandler detailHandler = new DetailHandler();
        this.detailSelector.addVetoableObjectSelectionListener(detailHandler);
        this.detailSelector.addObjectSelectionListener(detailHandler);
        this.detailSelector.addSelectionListener(detailHandler);
    }

    // swing action disabled marks that lets ignore the events that results from calling cascadehandler methods

    private boolean masterVetoDisabled = false;
    private boolean detailVetoDisabled = false;
    private boolean selectItemProxyDisabled = false;


    // creates a default object that displays the two selectors separated with a split pane

    protected JComponent createPane(Selector masterSelector, Selector detailSelector) {
        return new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                              masterSelector.getPane(),
                              detailSelector.getPane());
    }


    // selector interface implementation
    // ---------------------------------

    public JComponent getPane() {
        return pane;
    }

    public Object getSelectedItem() {
        return this.detailSelector.getSelectedItem();
    }

    public Collection getSelectedItems() {
        return this.detailSelector.getSelectedItems();
    }

    public void setSelectedItem(Object newItem) throws VetoException {
        Object oldItem = getSelectedItem();

        if (!eq(oldItem, newItem))  {

            fireSelectedObjectWillChange(oldItem, newItem);

            try {
                masterVetoDisabled = true;
                selectItemProxyDisabled = true;
                cascadeHandler.adjustMasterSelector(this, newItem);
                detailSelector.setSelectedItem(newItem);

                fireSelectedObjectChanged(oldItem, newItem);
            } finally {
                masterVetoDisabled = false;
                selectItemProxyDisabled = false;
            }
        }
    }

    public int getSelectedItemCount() {
        return this.detailSelector.getSelectedItemCount();
    }

    public void setSelectedItems(Collection what) {
        this.detailSelector.setSelectedItems(what);
    }


    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public Selector getDetailtSelector() {
        return this.detailSelector;
    }

    public Selector getMasterSelector() {
        return this.masterSelector;
    }

    public JComponent getControl() {
        return null;
    }

    public void setPopupHandler(SelectorPopupHandler popuphandler) {
        throw new UnsupportedOperationException("Cannot set popup handler to this selector");
    }


    // listeners support fixme - doplnit
    // ---------------------------------

    protected ListenerList listenerList = new ListenerList();
}

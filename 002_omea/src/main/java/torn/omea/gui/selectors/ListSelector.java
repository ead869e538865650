/*
 * Connects a JList to the flat selector. The list's current model is wrapped in a forwarding model
 * that fires every data event again while ignoreSwingRequests is raised, so selection changes
 * Swing makes during the update can be told apart from user actions. An optional popup handler
 * listens for mouse presses and releases. It moves the selection to the item under the pointer,
 * then either opens a context menu or reports a double click for the object that ended up
 * selected.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.ObjectListModel;

public class ListSelector extends FlatSelector {

    /**
     * Forwarding list model: reads go straight to the wrapped model, and each event it receives is
     * fired again to this model's own listeners, which include the JList.
     */
    private class DataModel extends AbstractListModel implements ListDataListener {

        private final ListModel model;

        public DataModel(ListModel model) {
            this.model = model;
            // The JList now listens only to this wrapper, so this registration is what lets it see
            // later changes to the original model.
            model.addListDataListener(this);
        }

        public Object getElementAt(int index) {
            return this.model.getElementAt(index);
        }

        public int getSize() {
            return this.model.getSize();
        }

        public void contentsChanged(ListDataEvent e) {

            ignoreSwingRequests = true; // prevent feedback loop caused by changes in this model propagating to the selection control

            // Listeners are notified synchronously, so the flag stays raised through any selection
            // updates the JList makes while handling the event.
            fireContentsChanged(e.getSource(), e.getIndex0(), e.getIndex1());

            ignoreSwingRequests = false;
        }

        public void intervalAdded(ListDataEvent e) {

            ignoreSwingRequests = true; // prevent feedback loop caused by changes in this model propagating to the selection control

            fireIntervalAdded(e.getSource(), e.getIndex0(), e.getIndex1());

            ignoreSwingRequests = false;
        }

        public void intervalRemoved(ListDataEvent e) {

            ignoreSwingRequests = true; // prevent feedback loop caused by changes in this model propagating to the selection control

            fireIntervalRemoved(e.getSource(), e.getIndex0(), e.getIndex1());

            ignoreSwingRequests = false;
        }
    }


    public ListSelector(JList control, JComponent pane, ObjectListModel list, ObjectSetModel selectable) {
        super(control, pane, list, selectable);
    }

    /**
     * Wraps whatever model the JList holds at this moment, so that model must already be
     * installed; a model set on the list later would not go through the wrapper.
     */
    protected void initializeDataModel() {
        ((JList) super.control).setModel(new DataModel(((JList) super.control).getModel()));
    }

    boolean wasPopupHandlerSet = false;

    /**
     * Meant to be called once; the assertion catches a second call only when assertions are
     * enabled, and otherwise a second mouse listener is added next to the first.
     */
    public void setPopupHandler(final SelectorPopupHandler popupHandler) {
        assert !wasPopupHandlerSet;
        wasPopupHandlerSet = true;

        super.control.addMouseListener(new MouseAdapter() {

            // Both press and release are routed here because the popup trigger comes on press on
            // some platforms and on release on others.
            public void mousePressed(MouseEvent e) {
                mouseEvent((JList) e.getSource(), e, false);
            }

            public void mouseReleased(MouseEvent e) {
                mouseEvent((JList) e.getSource(), e, true);
            }

            private void mouseEvent(JList list, MouseEvent e, boolean released) {
                // JList returns -1 only for an empty list; a click below the last item maps to the
                // nearest item, which is the last one.
                int index = list.locationToIndex(e.getPoint());
                if (index == -1) return;

                Object object = list.getModel().getElementAt(index);
                ListSelector.this.setSelectedItem(object); // fixme - ovo deselektiuje celu setu kolekciju objektov, aj ked user chce popup menu pre njich,

                // Reading the selection back means the menu or double click acts on what the
                // selector actually accepted; if it reports nothing selected, the event is
                // dropped.
                object = ListSelector.this.getSelectedItem();
                if (object == null) return;

                if (e.isPopupTrigger()) {

                    JPopupMenu menu = popupHandler.createMenuForObject(object);
                    if (menu != null) ListSelector.this.showMenuLater(menu, e);

                } else if (e.getClickCount() == 2 && released) {

                    // Handled only on release, so the press and release of the second click do not
                    // both trigger it.
                    popupHandler.performDoubleClick(object);

                }
            }
        });
    }
}

/*
 * Binds a JTree to the selector in both directions. The tree's selection events become
 * setSelectedItems calls, and every selector change redraws the tree's selection from the
 * selector's items. A guard flag stops that redraw from being read back as a user's choice. Paths
 * are rebuilt from ObjectTreeModel parents. An optional popup handler turns mouse clicks on a row
 * into a selection, a context menu or a double-click action.
 */
package torn.omea.gui.selectors;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.trees.ObjectTreeModel;

/**
 * A selector over a tree showing an ObjectTreeModel; the tree's selection and the selector's are kept in step
 * both ways, the path of an object built from its parents up to ROOT.
 */
public class TreeSelector extends AdvancedSelector {

    private final ObjectTreeModel tree;
    /**
     * True while updateControl changes the tree, so the tree selection events that change causes
     * are ignored instead of feeding back into setSelectedItems.
     */
    private boolean ignoreSwingRequests;

    private class Handler implements TreeSelectionListener, SelectionListener {
        public void valueChanged(TreeSelectionEvent e) {
            if (ignoreSwingRequests) return;
            ArrayList items = new ArrayList();
            TreePath lead = control().getLeadSelectionPath();
            // The lead path's object goes first; the other selected paths follow, each object only
            // once.
            if (lead != null && control().isPathSelected(lead)) items.add(lead.getLastPathComponent());
            TreePath[] paths = control().getSelectionPaths();
            // getSelectionPaths answers null when nothing is selected, and then the list holds at
            // most the lead.
            if (paths != null)
                for (TreePath path : paths)
                    if (!items.contains(path.getLastPathComponent())) items.add(path.getLastPathComponent());
            setSelectedItems(items);
        }

        public void selectionChanged() {  updateControl();  }
        public void someSelectionAdded(Collection items) {  updateControl();  }
        public void someSelectionRemoved(Collection items) {  updateControl();  }
    }

    public TreeSelector(JTree control, JComponent pane, ObjectTreeModel tree, ObjectSetModel selectable) {
        super(control, pane, selectable);
        this.tree = tree;
        Handler handler = new Handler();
        control.addTreeSelectionListener(handler);
        addSelectionListener(handler);
    }

    protected void initializeDataModel() {
    }

    private JTree control() {
        return (JTree) control;
    }

    private TreePath path(Object object) {
        // Recurses through getParent until it reaches ROOT or null, then appends children on the
        // way back: C under B under ROOT gives ROOT, B, C. An object whose parent is null hangs
        // directly under ROOT.
        return object == ObjectTreeModel.ROOT || object == null ? new TreePath(ObjectTreeModel.ROOT) : path(tree.getParent(object)).pathByAddingChild(object);
    }

    private void updateControl() {
        // Saves the former flag and restores it in finally, so a nested call leaves it as it found
        // it, even if the tree throws.
        boolean ignoring = ignoreSwingRequests;
        ignoreSwingRequests = true;
        try {
            control().clearSelection();
            // Other items go in first and the selected object last, so its path is added last; the
            // default tree selection model then makes it the lead, and it is scrolled into view.
            for (Object item : getSelectedItems())
                if (item != getSelectedItem()) control().addSelectionPath(path(item));
            if (getSelectedItem() != null) {
                control().addSelectionPath(path(getSelectedItem()));
                control().scrollPathToVisible(path(getSelectedItem()));
            }
        } finally {
            ignoreSwingRequests = ignoring;
        }
    }

    private boolean wasPopupHandlerSet = false;

    public void setPopupHandler(final SelectorPopupHandler popupHandler) {
        // Only one handler may be set; the assertion checks this when assertions are enabled.
        assert !wasPopupHandlerSet;
        wasPopupHandlerSet = true;

        control.addMouseListener(new MouseAdapter() {
            // Both press and release are handled because platforms differ on which of them is the
            // popup trigger.
            public void mousePressed(MouseEvent e) {
                mouseEvent(e, false);
            }

            public void mouseReleased(MouseEvent e) {
                mouseEvent(e, true);
            }

            private void mouseEvent(MouseEvent e, boolean released) {
                TreePath path = control().getPathForLocation(e.getX(), e.getY());
                if (path == null) return;

                // The menu or double-click acts on what the selector holds after this call, which
                // may not be the clicked row; nothing is done when the selector holds null.
                TreeSelector.this.setSelectedItem(path.getLastPathComponent());
                Object object = TreeSelector.this.getSelectedItem();
                if (object == null) return;

                if (e.isPopupTrigger()) {
                    JPopupMenu menu = popupHandler.createMenuForObject(object);
                    if (menu != null) TreeSelector.this.showMenuLater(menu, e);
                } else if (e.getClickCount() == 2 && released) {
                    popupHandler.performDoubleClick(object);
                }
            }
        });
    }
}

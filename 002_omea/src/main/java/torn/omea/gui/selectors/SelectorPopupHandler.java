package torn.omea.gui.selectors;

import javax.swing.JPopupMenu;

public abstract class SelectorPopupHandler { // fixme - chytit situaciu ked objekt je nonmapped v tableselectore a chce sa vytvorit menu tomu ??

    public JPopupMenu createMenuForObject(Object object) {
        return null;
    }

    public void performDoubleClick(Object object) {
    }
}

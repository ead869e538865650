package torn.omea.gui.selectors;

import torn.util.VetoException;

public interface VetoableSelectedObjectListener {
    /** Throws VetoException to keep the present selected object. */
    void selectedObjectWillChange(Object before, Object after) throws VetoException;
}

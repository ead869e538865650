package torn.omea.gui.editors;

import java.awt.Component;

import torn.util.VetoException;

/**
 * Edits one object at a time in its pane.
 */
public interface Editor {
    void startEditing(Object object);
    void stopEditing();
    void cancelEditing() throws VetoException;

    Component getPane();
}

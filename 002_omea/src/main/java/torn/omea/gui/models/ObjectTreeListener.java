/*
 * Told of a content change, or of a child inserted or removed at an index.
 */
package torn.omea.gui.models;

public interface ObjectTreeListener {
    void contentChanged();
    void objectInserted(Object parent, int index, Object child);
    void objectRemoved(Object parent, int index, Object child);
}

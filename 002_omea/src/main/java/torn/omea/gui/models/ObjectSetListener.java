/*
 * Told of a whole-content change, or of one object inserted or removed.
 */
package torn.omea.gui.models;

public interface ObjectSetListener<O> {
    void contentChanged();
    void objectInserted(O object);
    void objectRemoved(O object);
}

/*
 * Told when one object's answer changes, or every object's.
 */
package torn.omea.gui.models;

public interface ObjectChangesListener<O> {
    void objectChanged(O object);
    void allObjectsChanged();
}

/*
 * Hears a list's changes: the whole content, or one object inserted or removed at its index.
 */
package torn.omea.gui.models.lists;

public interface ObjectListListener<E> {
    void contentChanged(ObjectListModel source);
    void objectInserted(ObjectListModel source, int index, E object);
    void objectRemoved(ObjectListModel source, int index, E object);
}

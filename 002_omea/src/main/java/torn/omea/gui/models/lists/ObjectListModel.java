package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

/**
 * Objects in an order: getObject answers null and getIndex -1 outside the list.
 */
public interface ObjectListModel<E> extends ObjectTransferModel {
    int getObjectCount();
    E getObject(int index);
    int getIndex(Object object);

    void addObjectListListener(ObjectListListener<? super E> listener);
    void removeObjectListListener(ObjectListListener<? super E> listener);
}

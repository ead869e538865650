/*
 * Concatenates several list models into one: indexes run through the first list, then the second,
 * and so on. A position is mapped to a list by subtracting the counts of the lists before it.
 * Source events are sent on to this model's listeners with their index shifted by that same
 * offset.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;

/**
 * The objects of several lists, one list after the other.
 */
public class CompoundListModel<E> extends ObjectTransferSupport implements ObjectListModel<E>, ObjectListListener<E> {
    private final ObjectListModel<? extends E>[] lists;
    private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);

    public CompoundListModel(ObjectListModel<? extends E>[] lists) {
        this.lists = lists;
        for (ObjectListModel<? extends E> list : lists) {
            useAnotherTransfers(list);
            ((ObjectListModel<E>) list).addObjectListListener(this);
        }
    }

    private int offset(ObjectListModel source) {
        int offset = 0;
        // Sums the counts of the lists before the source, which must be one of the lists. With
        // counts 3 and 4, index 1 in the second list becomes 4.
        for (int i = 0; lists[i] != source; i++) offset += lists[i].getObjectCount();
        return offset;
    }

    public int getObjectCount() {
        int count = 0;
        for (ObjectListModel<? extends E> list : lists) count += list.getObjectCount();
        return count;
    }

    public E getObject(int index) {
        if (index < 0) return null;
        for (ObjectListModel<? extends E> list : lists) {
            // With counts 3 and 4, index 5 is past the first list, drops to 2 and is answered by
            // the second list; an index past the total answers null.
            if (index < list.getObjectCount()) return list.getObject(index);
            index -= list.getObjectCount();
        }
        return null;
    }

    public int getIndex(Object object) {
        int offset = 0;
        for (ObjectListModel<? extends E> list : lists) {
            int index = list.getIndex(object);
            // The first list that holds the object wins, so an object in two lists gets its
            // earlier index.
            if (index >= 0) return offset + index;
            offset += list.getObjectCount();
        }
        return -1;
    }

    public void contentChanged(ObjectListModel source) {
        for (ObjectListListener<? super E> l : listeners) l.contentChanged(this);
    }

    public void objectInserted(ObjectListModel source, int index, E object) {
        for (ObjectListListener<? super E> l : listeners) l.objectInserted(this, offset(source) + index, object);
    }

    public void objectRemoved(ObjectListModel source, int index, E object) {
        for (ObjectListListener<? super E> l : listeners) l.objectRemoved(this, offset(source) + index, object);
    }

    public void addObjectListListener(ObjectListListener<? super E> listener) {  listeners.add(listener);  }
    public void removeObjectListListener(ObjectListListener<? super E> listener) {  listeners.remove(listener);  }
}

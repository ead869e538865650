/*
 * Keeps change listeners in registration order and tells them in that order, about one object or
 * about all. Each fire walks a copy, so listeners may register or unregister during it; one
 * registered twice is told twice.
 */
package torn.omea.gui.models;

import java.util.ArrayList;

public class ObjectChangesSupport<O> implements ObjectChangesModel<O> {
    private final ArrayList<ObjectChangesListener<? super O>> listeners = new ArrayList<ObjectChangesListener<? super O>>(2);

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {  listeners.add(l);  }
    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {  listeners.remove(l);  }

    public void fireObjectChanged(O object) {
        for (ObjectChangesListener<? super O> l : new ArrayList<ObjectChangesListener<? super O>>(listeners)) l.objectChanged(object);
    }

    public void fireAllObjectsChanged() {
        for (ObjectChangesListener<? super O> l : new ArrayList<ObjectChangesListener<? super O>>(listeners)) l.allObjectsChanged();
    }
}

/*
 * Base for set models. A subclass supplies its backing set once, through createObjects. This class
 * hands out a read-only view of that set, answers membership from it and tells the set listeners
 * the events the subclass fires.
 */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

/**
 * A set model over the set a subclass creates and keeps; reading the content starts its lazy
 * loading.
 */
public abstract class AbstractObjectSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O> {
    private final ObjectSpace space;
    private Set<O> objects;
    private final ArrayList<ObjectSetListener<? super O>> listeners = new ArrayList<ObjectSetListener<? super O>>(2);

    protected AbstractObjectSetModel(ObjectSpace space) {  this.space = space;  }

    /** The live set of the objects; called once, when the content is first read. */
    protected abstract Set<O> createObjects();

    public ObjectSpace getSpace() {  return space;  }

    public Set<O> getObjects() {
        startLazyLoading();
        // The view is made on the first read and then kept, so later changes to the subclass's own
        // set show through it. startLazyLoading still runs before every read.
        if (objects == null) objects = Collections.unmodifiableSet(createObjects());
        return objects;
    }

    public boolean contains(Object object) {  return getObjects().contains(object);  }

    public void addObjectSetListener(ObjectSetListener<? super O> l) {  listeners.add(l);  }
    public void removeObjectSetListener(ObjectSetListener<? super O> l) {  listeners.remove(l);  }

    protected void fireContentChanged() {
        // Each fire method walks a copy of the listener list, so a listener may add or remove
        // listeners while it is being told without disturbing the loop.
        for (ObjectSetListener<? super O> l : new ArrayList<ObjectSetListener<? super O>>(listeners)) l.contentChanged();
    }

    protected void fireObjectInserted(O object) {
        for (ObjectSetListener<? super O> l : new ArrayList<ObjectSetListener<? super O>>(listeners)) l.objectInserted(object);
    }

    protected void fireObjectRemoved(O object) {
        for (ObjectSetListener<? super O> l : new ArrayList<ObjectSetListener<? super O>>(listeners)) l.objectRemoved(object);
    }
}

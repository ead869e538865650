/*
 * Set model whose content changes only through its own methods. createObjects hands the base class
 * this model's own set, so the read-only view follows every change made here.
 */
package torn.omea.gui.models;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import torn.omea.gui.ObjectSpace;

/**
 * A set whose content its owner gives; there is nothing to load.
 */
public class StaticSetModel<E> extends AbstractObjectSetModel<E> {
    private final HashSet<E> objects = new HashSet<E>();

    public StaticSetModel(ObjectSpace space) {  super(space);  }

    protected Set<E> createObjects() {  return objects;  }

    public void resetAll() {}
    public void startLazyLoading() {}

    public void addObject(E object) {
        // An event fires only when the set actually changes: adding an object already present, or
        // removing one that is absent, fires nothing.
        if (objects.add(object)) fireObjectInserted(object);
    }

    public void removeObject(E object) {
        if (objects.remove(object)) fireObjectRemoved(object);
    }

    public void setContent(Collection<? extends E> content) {
        objects.clear();
        objects.addAll(content);
        fireContentChanged();
    }

    public void setEmptyContent() {
        objects.clear();
        fireContentChanged();
    }
}

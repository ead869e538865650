/*
 * Merges two set models by counting, for each object, how many of the two sources hold it; the
 * keys of the count map are the content. An insert fires only when a count goes from zero to one,
 * and a remove only when it drops to zero. A whole-content change in either source recounts both
 * sources and fires a content change.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.util.Int;

/**
 * The objects of two sets; an object in both counts once and leaves when it leaves both.
 */
public class UnionSetModel<E> extends AbstractObjectSetModel<E> implements ObjectSetListener<E> {
    private final ObjectSetModel<? extends E> first;
    private final ObjectSetModel<? extends E> second;
    private final HashMap<E,Int> counts = new HashMap<E,Int>();

    public UnionSetModel(ObjectSetModel<? extends E> first, ObjectSetModel<? extends E> second) {
        super(union(first.getSpace(), second.getSpace()));
        this.first = first;
        this.second = second;
        first.addObjectSetListener(this);
        second.addObjectSetListener(this);
        useAnotherTransfers(first);
        useAnotherTransfers(second);
        refreshLocal();
    }

    /**
     * If both sources share one space object, it is reused. Otherwise an object is valid in either
     * space, and the common class is the more general of the two, or Object when neither is
     * assignable from the other; Integer and Number give Number.
     */
    private static ObjectSpace union(final ObjectSpace first, final ObjectSpace second) {
        if (first == second) return first;
        return new ObjectSpace() {
            public boolean isValid(Object object) {  return first.isValid(object) || second.isValid(object);  }
            public Class<? extends Object> commonClass() {
                Class<? extends Object> a = first.commonClass(), b = second.commonClass();
                return a.isAssignableFrom(b) ? a : b.isAssignableFrom(a) ? b : Object.class;
            }
        };
    }

    /**
     * Returning the live key set lets the base class's read-only view follow the counts without
     * copying.
     */
    protected Set<E> createObjects() {  return counts.keySet();  }

    public void resetAll() {
        first.resetAll();
        second.resetAll();
    }

    public void startLazyLoading() {
        first.startLazyLoading();
        second.startLazyLoading();
    }

    private void refreshLocal() {
        counts.clear();
        for (E object : first.getObjects()) count(object);
        for (E object : second.getObjects()) count(object);
        fireContentChanged();
    }

    private boolean count(E object) {
        Int counter = counts.get(object);
        if (counter != null) counter.value++;
        else counts.put(object, new Int(1));
        return counter == null;
    }

    public void contentChanged() {  refreshLocal();  }

    public void objectInserted(E object) {
        if (count(object)) fireObjectInserted(object);
    }

    public void objectRemoved(E object) {
        Int counter = counts.get(object);
        // An unknown object, or one the other source still holds, fires nothing. An object in both
        // sources counts 2, so its first removal leaves 1 and it stays.
        if (counter == null || --counter.value > 0) return;
        counts.remove(object);
        fireObjectRemoved(object);
    }
}

/*
 * Constant function: every parameter maps to the one value. By default the result space is a
 * singleton of that value.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

/**
 * The same value for every object; it never changes and needs no transfer.
 */
public class FixedFunction<V> extends ObjectTransferSupport implements ObjectFunctionModel<Object,V> {
    private final V value;
    private final ObjectSpace resultSpace;

    public FixedFunction(V value) {  this(value, Spaces.singleton(value));  }

    public FixedFunction(V value, ObjectSpace resultSpace) {
        this.value = value;
        this.resultSpace = resultSpace;
    }

    public ObjectSpace getParameterSpace() {  return Spaces.anything;  }
    public ObjectSpace getResultSpace() {  return resultSpace;  }
    public V getResult(Object object) {  return value;  }

    public boolean isEditable() {  return false;  }
    /**
     * isEditable answers false, so any update is refused with an exception.
     */
    public void updateResult(Object object, Object value) {  throw new RuntimeException("Operation not supported");  }

    /**
     * Listeners are not kept, since the result never changes and there is nothing to tell them.
     */
    public void addObjectChangesListener(ObjectChangesListener<? super Object> l) {}
    public void removeObjectChangesListener(ObjectChangesListener<? super Object> l) {}
}

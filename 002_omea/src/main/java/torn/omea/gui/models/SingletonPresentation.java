/*
 * Presents one fixed object as both its own object space and a content model with named slots.
 * Slots are filled through add and read back as stored values. The space accepts only an object
 * equal to the singleton, and nothing here can be edited or emits change events.
 */
package torn.omea.gui.models;

import java.util.HashMap;

import torn.omea.gui.ObjectSpace;
import torn.omea.utils.JavaUtils;

public class SingletonPresentation<O> extends ObjectTransferSupport implements ObjectContentModel<O>, ObjectSpace {
    private O singleton;

    public SingletonPresentation(O singleton) {  this.singleton = singleton;  }

    public ObjectSpace getSpace() { return this;  }
    public boolean isValid(Object object) {  return JavaUtils.eq(singleton,object);  }
    public Class<? extends Object> commonClass() {  return (Class<? extends Object>)singleton.getClass();  }

    private final HashMap<String,Object> slots=new HashMap<String, Object>();
    public void add(String id,Object value) {  slots.put(id, value);  }

    public boolean containsSlot(String id) { return slots.containsKey(id);  }
    public Class getSlotClass(String slot) {  return slots.get(slot).getClass();  }
    public boolean isSlotEditable(String slot) {  return false;  }

    public Object getContent(O object, String slot) throws ResultUnavailableException {
        // Callers must pass the singleton itself; this check runs only with assertions enabled,
        // otherwise the slot value is returned for any object.
        assert JavaUtils.eq(object,singleton);
        return slots.get(slot);
    }
    public void setContent(O object, String slot, Object value) {  throw new RuntimeException("Operation not supported");}
    public ObjectFunctionModel<? super O, ? extends Object> extractSlot(String slot) {  return new FixedFunction<>(slots.get(slot));  }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {}
    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {}
}

/*
 * Presents membership in an object set as a read-only Boolean function over the set's space,
 * answering true for objects the set contains. It subscribes to the set at construction and turns
 * set events into change events, so listeners learn when a membership result may have flipped.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public class AffinityFeature<O> extends ObjectTransferSupport implements ObjectFunctionModel<O,Boolean>,ObjectSetListener<O>{
    private final ObjectChangesSupport<O> changesSupport=new ObjectChangesSupport<O>();
    private final ObjectSetModel<O> objects;

    public AffinityFeature(ObjectSetModel<O> objects) {
        this.objects=objects;
        objects.addObjectSetListener(this);
        useAnotherTransfers(objects);
    }

    public ObjectSpace getParameterSpace() {   return objects.getSpace();     }
    public ObjectSpace getResultSpace() {  return Spaces.javaClass(Boolean.class);  }
    /**
     * Membership is looked up on every call rather than cached, so no stored result can fall
     * behind the set.
     */
    public Boolean getResult(O object) {   return objects.contains(object);  }
    public boolean isEditable() {  return false;  }
    public void updateResult(O object, Object value) {  throw new RuntimeException("Operation not supported");  }

    public void contentChanged() {  changesSupport.fireAllObjectsChanged();  }
    /**
     * Inserting or removing an object changes the result for that object alone, so only that
     * object is announced; a wholesale content change invalidates every result.
     */
    public void objectInserted(O object) { changesSupport.fireObjectChanged(object); }
    public void objectRemoved(O object) { changesSupport.fireObjectChanged(object); }

    public void addObjectChangesListener(ObjectChangesListener<? super O>  l) {  changesSupport.addObjectChangesListener(l);  }
    public void removeObjectChangesListener(ObjectChangesListener<? super O>  l) {  changesSupport.removeObjectChangesListener(l);  }
}

/*
 * Picks, per object, between two functions according to a Boolean condition function, like a
 * conditional expression over models. It listens to the condition and both branches, so a change
 * in any of them is re-announced to its own listeners. Results are recomputed on each call, never
 * stored. It takes its parameter space from the condition and its result space from the true
 * branch.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public class ChoiceFunction<K,V> extends ObjectTransferSupport implements ObjectFunctionModel<K,V>,ObjectChangesListener<Object> {
    private final ObjectChangesSupport<K> changesSupport=new ObjectChangesSupport<K>();
    private final ObjectFunctionModel<K,Boolean> condition;
    private final ObjectFunctionModel<? super K,V> ifTrue;
    private final ObjectFunctionModel<? super K,V> ifFalse;

    public ChoiceFunction(ObjectFunctionModel<K, Boolean> condition, ObjectFunctionModel<? super K,V> ifTrue, ObjectFunctionModel<? super K,V> ifFalse) {
        this.condition=condition;
        this.ifTrue=ifTrue;
        this.ifFalse=ifFalse;

        useAnotherTransfers(condition);
        useAnotherTransfers(ifTrue);
        useAnotherTransfers(ifFalse);
        condition.addObjectChangesListener(this);
        ifTrue.addObjectChangesListener(this);
        ifFalse.addObjectChangesListener(this);
    }

    public ObjectSpace getParameterSpace() {  return condition.getParameterSpace();  }
    public ObjectSpace getResultSpace() {  return ifTrue.getResultSpace();  }
    public V getResult(K object) throws ResultUnavailableException {
        // Only Boolean.TRUE selects ifTrue; a false or null condition both fall to ifFalse. A
        // ResultUnavailableException from the condition or the chosen branch passes through.
        return Boolean.TRUE.equals(condition.getResult(object)) ? ifTrue.getResult(object) : ifFalse.getResult(object);
    }

    public boolean isEditable() {   return false; }
    public void updateResult(K object, Object value) { throw new RuntimeException("Operation not supported"); }

    public void allObjectsChanged() {   changesSupport.fireAllObjectsChanged(); }
    public void objectChanged(Object object) {
        // Branches accept wider parameter types, so their events may name objects outside the
        // condition's space; those are dropped before the unchecked cast to K.
        if(condition.getParameterSpace().isValid(object)) changesSupport.fireObjectChanged((K)object);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {   changesSupport.addObjectChangesListener(l);  }
    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) { changesSupport.removeObjectChangesListener(l); }
}

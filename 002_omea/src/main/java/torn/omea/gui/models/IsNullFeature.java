/*
 * Turns any function into a read-only Boolean test of whether its result is null, sharing that
 * function's parameter space. It subscribes to the wrapped function and forwards each per-object
 * and global change unchanged, since any change to the underlying result can flip the null test.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public class IsNullFeature<O> extends ObjectTransferSupport implements ObjectFunctionModel<O,Boolean>,
        ObjectChangesListener<O> {
    private final ObjectChangesSupport<O> changesSupport=new ObjectChangesSupport<O>();
    private final ObjectFunctionModel<O,?> function;

    public IsNullFeature(ObjectFunctionModel<O,?> function) {
        this.function=function;
        function.addObjectChangesListener(this);
        useAnotherTransfers(function);
    }

    public ObjectSpace getParameterSpace() {   return function.getParameterSpace();      }
    public ObjectSpace getResultSpace() {   return Spaces.javaClass(Boolean.class); }
    /**
     * A ResultUnavailableException from the wrapped function is propagated, not treated as null;
     * only a real null result yields true.
     */
    public Boolean getResult(O object) throws ResultUnavailableException {   return function.getResult(object)==null;   }

    public boolean isEditable() {   return false;  }
    public void updateResult(O object, Object value) {  throw new RuntimeException("Operation not supported");  }

    public void objectChanged(O object) {    changesSupport.fireObjectChanged(object);  }
    public void allObjectsChanged() {   changesSupport.fireAllObjectsChanged();  }

    public void addObjectChangesListener(ObjectChangesListener<? super O>  l) {  changesSupport.addObjectChangesListener(l);  }
    public void removeObjectChangesListener(ObjectChangesListener<? super O>  l) {  changesSupport.removeObjectChangesListener(l);  }
}

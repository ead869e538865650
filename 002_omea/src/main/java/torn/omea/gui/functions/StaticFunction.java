/*
 * Base for read-only object functions whose results never change. Parameter and result spaces are
 * fixed at construction, and updates and change listener registrations are ignored. Transfer
 * handling is inherited from ObjectTransferSupport. Subclasses supply only getResult.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public abstract class StaticFunction<O,V> extends ObjectTransferSupport implements ObjectFunctionModel<O,V>
{
    private final ObjectSpace parameterSpace;
    private final ObjectSpace resultSpace;
    
    protected StaticFunction( ObjectSpace parameterSpace, ObjectSpace resultSpace )
    {
        this.parameterSpace = parameterSpace;
        this.resultSpace = resultSpace;
    }
    
    public abstract V getResult( O object ) throws ResultUnavailableException;

    public ObjectSpace getParameterSpace()
    {
        return parameterSpace;
    }

    public ObjectSpace getResultSpace()
    {
        return resultSpace;
    }

    public boolean isEditable()
    {
        return false;
    }

    /**
     * Silently ignored, whereas ThisFunction and ToStringFunction throw on update.
     */
    public void updateResult( O object, Object value )
    {
    }

    /**
     * No listener is stored, so registered listeners never receive change events from this
     * function.
     */
    public void addObjectChangesListener( ObjectChangesListener<? super O> l )
    {
    }

    public void removeObjectChangesListener( ObjectChangesListener<? super O> l )
    {
    }
}

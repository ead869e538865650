/*
 * Identity object function: every parameter is returned as its own result, parameter and result
 * space are the same object, and no change events are ever fired.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

/**
 * Object function which maps each object to itself.
 */
public class ThisFunction<K> extends ObjectTransferSupport implements ObjectFunctionModel<K,K>
{
    private final ObjectSpace space;
    
    public ThisFunction( ObjectSpace space )
    {
        this.space = space;
    }

    public ObjectSpace getParameterSpace()
    {
        return space;
    }

    public ObjectSpace getResultSpace()
    {
        return space;
    }

    /**
     * Returns the argument as is, null included, and never throws.
     */
    public K getResult( K object ) throws ResultUnavailableException
    {
        return object;
    }
    
    public boolean isEditable()
    {
        return false;
    }

    public void updateResult( K object, Object value )
    {
        // Unlike StaticFunction, updating throws; callers should check isEditable, which is always
        // false here.
        throw new RuntimeException( "Operation not supported" );
    }

    /**
     * Nothing to notify, because an object's identity result cannot change.
     */
    public void addObjectChangesListener( ObjectChangesListener<? super K> l )
    {
    }

    public void removeObjectChangesListener( ObjectChangesListener<? super K> l )
    {
    }
}

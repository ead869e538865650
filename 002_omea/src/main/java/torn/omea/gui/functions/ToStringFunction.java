/*
 * Wraps a master function and presents its results as strings over the same parameter space. The
 * constructor links transfer handling to the master and registers this object as the master's
 * change listener. Each change event from the master is re-fired to this function's own listeners
 * through changesSupport. Evaluation calls the master and applies toString, so exceptions from the
 * master propagate unchanged.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Adapts any ObjectFunctionModel to the ObjectFunction which returns toString() for result objects.
 * This function does not support updating !
 */
public class ToStringFunction<K> extends ObjectTransferSupport 
    implements ObjectFunctionModel<K,String>, ObjectChangesListener<Object>
{
    private final ObjectChangesSupport<K> changesSupport = new ObjectChangesSupport<K>();
    /**
     * Typed with ? super K so it accepts K parameters, while the constructor takes the narrower
     * ObjectFunctionModel<K,?>.
     */
    private final ObjectFunctionModel<? super K,?> master;
    
    public ToStringFunction( ObjectFunctionModel<K,?> master )
    {
        this.master = master;
        useAnotherTransfers( master );
        // Registration happens once, here; from then on the master holds a reference to this
        // wrapper.
        master.addObjectChangesListener( this );
    }
    
    /**
     * One result space shared by all instances, built from String.class.
     */
    private final static ObjectSpace ANY_STRING = Spaces.javaClass( String.class );

    public ObjectSpace getParameterSpace()
    {
        return master.getParameterSpace();
    }

    public ObjectSpace getResultSpace()
    {
        return ANY_STRING;
    }

    public String getResult( K object ) throws ResultUnavailableException
    {
        Object value = master.getResult( object );
        // Null results stay null rather than becoming a string; for example, an Integer 42 from
        // the master becomes "42".
        return value != null ? value.toString() : null;
    }
    
    public boolean isEditable()
    {
        return false;
    }

    public void updateResult( K object, Object value )
    {
        // Throws even though isEditable reports false, so callers must check isEditable first.
        throw new RuntimeException( "Operation not supported" );
    }

    // =========================================================== delegated listener ===== //

    public void allObjectsChanged()
    {
        // Forwards a bulk change from the master to this function's listeners.
        changesSupport.fireAllObjectsChanged();
    }

    public void objectChanged( Object object )
    {
        // The cast to K is unchecked and erased, so no type check happens here; the object is
        // forwarded as received.
        changesSupport.fireObjectChanged( (K)object );
    }

    public void addObjectChangesListener( ObjectChangesListener<? super K> l )
    {
        changesSupport.addObjectChangesListener( l );
    }

    public void removeObjectChangesListener( ObjectChangesListener<? super K> l )
    {
        changesSupport.removeObjectChangesListener( l );
    }
}

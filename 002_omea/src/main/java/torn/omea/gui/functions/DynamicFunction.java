/*
 * Base for read-only function models that re-broadcast change notifications. An instance is itself
 * an ObjectChangesListener, and each allObjectsChanged or objectChanged call it receives is fired
 * to its own listeners through a private ObjectChangesSupport. Loading state comes from the
 * ObjectTransferSupport superclass. Subclasses supply the spaces and getResult.
 */
package torn.omea.gui.functions;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * Abstract function implementation that forwards object changes to its 
 * own changes listeners.
 */
public abstract class DynamicFunction<K, V> extends ObjectTransferSupport 
    implements ObjectFunctionModel<K, V>,
               ObjectChangesListener<K>
{
    /**-----------------------------------
     * Objects invalidation support.
     *------------------------------------*/
    
    private final ObjectChangesSupport<K> changesSupport = new ObjectChangesSupport<K>();
    
    protected DynamicFunction()
    { }

    /**-----------------------------
     * Function is not editable. 
     * <p>
     * Returns false. 
     * Override to change.
     *------------------------------*/
    
    public boolean isEditable()
    {
        return false;
    }    

    /**-------------------------------------
     * Updates not supported.
     *--------------------------------------*/
    
    public void updateResult(K object, Object result)
    {
        // Always fails with an unchecked exception; callers that check isEditable first never get
        // here.
        throw new RuntimeException("Operation not supported");
    }

    /**-----------------------------------
     * Change objects specification.
     *------------------------------------*/
    
    public void allObjectsChanged()
    {
        // Passes the event on to every listener added through addObjectChangesListener. A subclass
        // that registers this object on a master therefore relays the master's events to its own
        // clients.
        changesSupport.fireAllObjectsChanged();
    }

    public void objectChanged(K object)
    {
        changesSupport.fireObjectChanged(object);
    }
    
    
    /**-----------------------------------
     * property changes navigation
     *------------------------------------*/
    
    public void addObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        // Accepting any supertype of K lets a listener written for broader keys observe this
        // function.
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}

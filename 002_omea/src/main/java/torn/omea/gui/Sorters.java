package torn.omea.gui;

import java.util.Comparator;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.sorters.ObjectSorter;

public class Sorters
{
    public final static ObjectSorter default_ascending      = comparator(  Spaces.anything, Comparators.default_ascending);
    public final static ObjectSorter default_ascending_toString = comparator(  Spaces.anything, Comparators.default_ascending_toString);
    public final static ObjectSorter default_descending     = comparator(  Spaces.anything, Comparators.default_descending);
    
    public static ObjectSorter comparator(final ObjectSpace space, final Comparator comparator)
    {
        // Listeners are never stored, so no change or transfer events are raised, and the transfer
        // state is always READY.
        class UseComparatorSorter implements ObjectSorter
        {
            /**-----------------------------------
             * ObjectSetModel implementation.
             *------------------------------------*/
            
            public ObjectSpace getSpace()
            {
                return space;
            }
            
            /**-----------------------------------
             * ObjectChangesModel implementation.
             *------------------------------------*/
            
            public void addObjectChangesListener(ObjectChangesListener objectChangesListener)
            { }

            public void removeObjectChangesListener(ObjectChangesListener objectChangesListener)
            { }

            
            /**-----------------------------------
             * ObjectSorter implementation.
             *------------------------------------*/
            
            public int compare(Object object1, Object object2)
            {
                // Checked only when assertions are enabled; otherwise objects outside the space go
                // straight to the comparator.
                assert space.isValid(object1) && space.isValid(object2);
                return comparator.compare(object1, object2);
            }
            
            
            /**-----------------------------------
             * ObjectTransferModel implementation.
             *------------------------------------*/
            
            public ObjectTransferState getObjectTransferState()
            {
                return ObjectTransferState.READY;
            }

            public void addObjectTransferListener(ObjectTransferListener listener)
            { }

            public void removeObjectTransferListener(ObjectTransferListener listener)
            { }
            
        }
        
        return new UseComparatorSorter();
    }
    
    /**
     * Creates an implementation that looks at objects in the sequence defined by sorters
     * array. Each pair of objects is compared by the sorters whose space is valid for 
     * both objects, in order; the first non-zero result decides. If no such sorter 
     * distinguishes the objects, they are treated as equal.
     */
    public static ObjectSorter layeres(final ObjectSorter... sorters)
    {
        class LayeredSorter extends ObjectTransferSupport implements ObjectSorter, ObjectSpace 
        {
            /**----------------------------------- 
             * ObjectSetModel implementation.
             *------------------------------------*/
            
            public ObjectSpace getSpace()
            {
                return this;
            }
            
            {
                // Runs during construction, once per layer, in array order.
                for (ObjectSorter sorter : sorters)
                    useAnotherTransfers(sorter);
            }
            
            
            /**-----------------------------------
             * ObjectSpace implementation.
             *------------------------------------*/
            
            public boolean isValid(Object object)
            {
                // An object is valid if any layer accepts it; with no layers nothing is valid.
                for (ObjectSorter sorter : sorters)
                {
                    if (sorter.getSpace().isValid(object))
                        return true;
                }
                
                return false;                
            }
            
            private Class topClass = null;
            
            public Class commonClass()
            {
                // Computed on the first call and then kept. With no layers it stays null, so every
                // call rescans and returns null.
                if (topClass == null)
                {
                    for (ObjectSorter sorter : sorters)
                    {
                        if (topClass == null) topClass = sorter.getSpace().commonClass();
                        
                        // Climbs from the first layer's class until it is a supertype of every
                        // layer's class. An interface jumps straight to Object. For Integer and
                        // Long layers, Integer is not assignable from Long, so it climbs to
                        // Number, which fits both. A primitive class stops the climb as it is.
                        while (!topClass.isPrimitive() && 
                               !topClass.isAssignableFrom(sorter.getSpace().commonClass()))
                        {
                            topClass = topClass.isInterface() ? Object.class : topClass.getSuperclass();
                        }
                    }
                }
                
                return topClass;
            }
            
            
            /**--------------------------------
             * ObjectSorter implementation.
             *---------------------------------*/
            
            public int compare(Object object1, Object object2)
            {
                // Layers are tried in array order, so earlier layers take precedence. A layer is
                // skipped unless its space accepts both objects.
                for (ObjectSorter sorter : sorters)
                {
                    final ObjectSpace space = sorter.getSpace();  // layer's space
                    
                    if (!space.isValid(object1) || 
                        !space.isValid(object2))
                            continue;
                    
                    int result = sorter.compare(object1, object2);

                    if (result != 0)
                        return result;
                }
                
                return 0; // objects equal on every applicable layer
            }


            /**----------------------------------------------
             * ObjectChangesModel implementation.
             * <p>
             * Accepts listeners and delegates them to the layers.
             *-----------------------------------------------*/
            
            public void addObjectChangesListener(ObjectChangesListener l)
            {
                // The same listener is added to every layer, so it may be notified once per layer.
                for (ObjectSorter sorter : sorters)
                    sorter.addObjectChangesListener(l);
            }

            public void removeObjectChangesListener(ObjectChangesListener l)
            {
                for (ObjectSorter sorter : sorters)
                    sorter.removeObjectChangesListener(l);
            }
        }
        
        return new LayeredSorter();
    }
    
    /**
     * Produces a sorter that orders objects by the results of the given function 
     * in ascending order; objects without an available result are ordered 
     * ascending among themselves.
     * <p>
     * If one object is successfully resolved and the other isn't, then the 
     * second is later.
     */
    public static ObjectSorter function(final ObjectFunctionModel function)
    {
        // Resolved objects come before unresolved ones; both groups are ordered ascending.
        return function(function, Sorters.default_ascending, 
                        true, Sorters.default_ascending);
    }
    
    /**
     * Produces a sorter that orders objects by the results of the given function 
     * using accessibleResults; objects without an available result are compared 
     * with unavailableObjects.
     * <p>
     * If one object is successfully resolved and the other isn't, then 
     * targetSpaceComesFirst defines which object goes earlier. 
     */
    public static ObjectSorter function(
            final ObjectFunctionModel function,
            final ObjectSorter accessibleResults,
            final boolean targetSpaceComesFirst,
            final ObjectSorter unavailableObjects)
    {
        // The sorter's space is the function's parameter space, so it orders the function's
        // inputs.
        return new ObjectSorter()
        {
            public ObjectSpace getSpace()
            { 
                return function.getParameterSpace();
            }
            
            public int compare(Object o1, Object o2)
            {
                boolean o1ok = true, 
                        o2ok = true; // objects accessible
                
                Object r1 = null, 
                       r2 = null; // results if accessible

                
                // get result for o1

                try
                {
                    // The function is queried for both objects on every comparison; results are
                    // not cached here.
                    r1 = function.getResult(o1);
                }
                catch (ResultUnavailableException e)
                {
                    o1ok = false;
                }
                
                
                // get result for o2
                
                try
                {
                    r2 = function.getResult(o2);
                }
                catch (ResultUnavailableException e)
                {
                    o2ok = false;
                }
                
                // The results, not the objects, are passed to accessibleResults, so its space must
                // accept the function's results.
                if (o1ok && o2ok) return accessibleResults.compare(r1, r2);
                
                // In the mixed case with targetSpaceComesFirst true, a resolved o1 against an
                // unresolved o2 gives -1, so the resolved object goes first; false reverses this.
                // Only when both fail are the objects themselves, not results, given to
                // unavailableObjects.
                return o1ok ?
                    (targetSpaceComesFirst ?  -1 :   1) :
                    o2ok ?
                    (targetSpaceComesFirst ?   1 :  -1) :
                    
                    unavailableObjects.compare(o1, o2);
            }


            /**-----------------------------------------
             * Accepts listeners and delegates them to 
             * originals.
             *------------------------------------------*/
            
            public void addObjectChangesListener(ObjectChangesListener l)
            {
                // Change listeners reach both sorters but never the function; changes from the
                // function arrive only through the transfer listeners below.
                accessibleResults.addObjectChangesListener(l);
                unavailableObjects.addObjectChangesListener(l);
            }


            public void removeObjectChangesListener(ObjectChangesListener l)
            {
                accessibleResults.removeObjectChangesListener(l);
                unavailableObjects.removeObjectChangesListener(l);
            }
            
            
            /**-----------------------------------------
             * Transfer state copied from the function
             *------------------------------------------*/
            
            public ObjectTransferState getObjectTransferState()
            {
                // Transfer state comes only from the function; the two sorters' transfer states
                // are not consulted.
                return function.getObjectTransferState();
            }

            public void addObjectTransferListener(ObjectTransferListener l)
            {
                function.addObjectTransferListener(l);
            }
            
            public void removeObjectTransferListener(ObjectTransferListener l)
            {
                function.removeObjectTransferListener(l);
            }
        };
    }
}

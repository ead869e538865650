/*
 * Builds ObjectFunctionModel adapters around Omea functions. All of them share one
 * OmeaFunctionSupport, created from the held object set and the context, and one
 * ObjectTransferSupport linked to it. key, attribute and reference create Omea functions for the
 * pool of the support's space and pass them to convert. Each adapter computes results through
 * getCachedResult using a tracer from the shared support, and turns missing or unreachable objects
 * into ResultUnavailableException. Transfer and change listeners go to the shared supports, so
 * every adapter from one converter reports the same loading state and shares one change-listener
 * registry.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

/**
 * Converts Omea functions into object functions.
 * <p>
 * Any new instance returned is configured on a base set model that occurs in 
 * the constructor. 
 * <p>
 * If an object needed to obtain a result is not accessible, it is fetched and 
 * <code>ResultUnavailableException</code> is thrown.
 */
public class OmeaToObjectFunctionConverter
{
    /**
     * Passed to every getCachedResult call made by the adapters.
     */
    private final OmeaContext context;
    /**
     * Supplies the parameter space, per-object tracers, fetching of missing objects and change
     * listeners for all adapters.
     */
    private final OmeaFunctionSupport traceSupport;
    /**
     * The only source of loading state for the adapters.
     */
    private final ObjectTransferSupport transferSupport;
    
    public OmeaToObjectFunctionConverter(OmeaObjectSetModel holdObjects, OmeaContext context)
    {
        this.context = context;
        
        traceSupport  =  new  OmeaFunctionSupport( holdObjects, context);
        transferSupport = new ObjectTransferSupport();

        // Links transferSupport to traceSupport's transfers, the same call FormatFunction makes on
        // its master.
        transferSupport.useAnotherTransfers(traceSupport);
    }

    /**
     * key, attribute and reference all resolve the pool from the shared parameter space, so they
     * depend on the cast in getOmeaPoolSpace.
     */
    public ObjectFunctionModel<OmeaObjectId, Object> key()
    {
        return convert(OmeaFunctions.key(getOmeaPoolSpace().getPool()));
    }
    
    public ObjectFunctionModel<OmeaObjectId, Object> attribute(String attribute)
    {
        return convert(OmeaFunctions.attribute( getOmeaPoolSpace().getPool(), attribute));
    }

    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference(String role)
    {
        // This compiles only because the Omea reference function resolves to the OmeaIdFunction
        // overload of convert. Java picks the overload by the argument's static type.
        return convert(OmeaFunctions.reference( getOmeaPoolSpace().getPool(), role));
    }
    
    private OmeaPoolSpace getOmeaPoolSpace()
    {
        // Throws ClassCastException when the support's space is not an OmeaPoolSpace.
        return (OmeaPoolSpace) traceSupport.getSpace();
    }
    
    /**
     * Adapter for functions with arbitrary result values; the result space is derived from the
     * function's result class.
     */
    public ObjectFunctionModel<OmeaObjectId, Object> convert(final OmeaFunctionModel function)
    {
        return new ObjectFunctionModel<OmeaObjectId, Object>()
        {
            /**----------------------------
             * FunctionModel specification.
             *-----------------------------*/
            
            public ObjectSpace getParameterSpace()
            {
                // The shared support's space, so every adapter from one converter takes the same
                // parameter space.
                return traceSupport.getSpace();
            }
            
            public ObjectSpace getResultSpace()
            {
                return Spaces.javaClass(function.getResultClass());
            }
            
            /**-----------------------------
             * Editable object state.
             * <p>
             * Returns false. Sets not allowed.
             *------------------------------*/

            public boolean isEditable()
            {
                return false;
            }
            
            
            /**-----------------------------
             * Result search.
             *------------------------------*/

            public Object getResult(OmeaObjectId object) throws ResultUnavailableException
            {
                try
                {
                    // A tracer is obtained per parameter object from the shared support and passed
                    // with the context.
                    return function.getCachedResult(context, object, traceSupport.getTracer(object));
                }
                catch (OmeaObjectUnavailableException e)
                {
                    // The exception names the missing object, which need not be the parameter
                    // itself (for example an object reached through it). That object is fetched on
                    // the parameter's behalf before UNAVAILABLE is reported.
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(
                            ResultUnavailableException.Variant.UNAVAILABLE);
                }
                catch (OmeaObjectDoesNotExistException e)
                {
                    // An object that does not exist is not fetched; callers only see the NOT_EXIST
                    // variant.
                    throw new ResultUnavailableException(
                            ResultUnavailableException.Variant.NOT_EXIST);
                }
            }
            
            /**-----------------------------
             * Setting data.
             * <p>
             * Method does nothing.
             *------------------------------*/

            public void updateResult(OmeaObjectId object, Object result) 
            { }

            
            
            /**-----------------------------
             * Loading state.
             *------------------------------*/
            
            public ObjectTransferState getObjectTransferState()
            {
                // Shared by all adapters, so every adapter reports the same state.
                return transferSupport.getObjectTransferState();
            }
            
            public void addObjectTransferListener(ObjectTransferListener l)
            {
                transferSupport.addObjectTransferListener(l);
            }
            
            public void removeObjectTransferListener(ObjectTransferListener l)
            {
                transferSupport.removeObjectTransferListener(l);
            }
            
            
            /**-----------------------------
             * invalidation services.
             *------------------------------*/

            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
            {
                // Registered on the shared support rather than on this adapter. A listener added
                // through one adapter hears the same events as one added through any other, and
                // removing it through any adapter works.
                traceSupport.addObjectChangesListener(l);
            }
                
            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
            {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }
    
    /**
     * Adapter for functions whose results are object ids. It differs from the general adapter only
     * in its result space, a pool space for the function's result pool, and in casting each result
     * to OmeaObjectId.
     */
    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> convert(final OmeaIdFunction function)
    {
        return new ObjectFunctionModel<OmeaObjectId, OmeaObjectId>()
        {
            /**----------------------------
             * FunctionModel specification.
             *-----------------------------*/
            
            public ObjectSpace getParameterSpace()
            {
                return traceSupport.getSpace();
            }
            
            public ObjectSpace getResultSpace()
            {
                return Spaces.omeaPool(function.getResultPool());
            }
            
            /**-----------------------------
             * Editable object state.
             * <p>
             * Returns false. Sets not allowed.
             *------------------------------*/

            public boolean isEditable()
            {
                return false;
            }
            
            
            /**-----------------------------
             * Result search.
             *------------------------------*/

            public OmeaObjectId getResult(OmeaObjectId object) throws ResultUnavailableException
            {
                try
                {
                    // A cached result that is not an OmeaObjectId makes this cast throw
                    // ClassCastException.
                    return (OmeaObjectId) function.getCachedResult(context, object, traceSupport.getTracer(object));
                }
                catch (OmeaObjectUnavailableException e)
                {
                    // As in the general adapter, the object named by the exception is fetched
                    // before UNAVAILABLE is thrown.
                    traceSupport.fetchObject(object, e.getObjectId());
                    throw new ResultUnavailableException(
                            ResultUnavailableException.Variant.UNAVAILABLE);
                }
                catch (OmeaObjectDoesNotExistException e)
                {
                    throw new ResultUnavailableException(
                            ResultUnavailableException.Variant.NOT_EXIST);
                }
            }
            
            /**-----------------------------
             * Setting data.
             * <p>
             * Method does nothing.
             *------------------------------*/

            public void updateResult(OmeaObjectId object, Object result) 
            { }

            
            
            /**-----------------------------
             * Loading state.
             *------------------------------*/
            
            public ObjectTransferState getObjectTransferState()
            {
                return transferSupport.getObjectTransferState();
            }
            
            public void addObjectTransferListener(ObjectTransferListener l)
            {
                transferSupport.addObjectTransferListener(l);
            }
            
            public void removeObjectTransferListener(ObjectTransferListener l)
            {
                transferSupport.removeObjectTransferListener(l);
            }
            
            
            /**-----------------------------
             * invalidation services.
             *------------------------------*/

            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
            {
                // Same shared registry as the general adapter, so listeners cross between both
                // kinds of adapter.
                traceSupport.addObjectChangesListener(l);
            }
                
            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l)
            {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }
}

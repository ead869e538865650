/*
 * Adapts Omea framework functions into read-only ObjectFunctionModel instances for the GUI. The
 * constructor builds one OmeaFunctionSupport2 over the given space and context, and one
 * ObjectTransferSupport linked to it. Every model returned by either convert overload shares these
 * two objects and the context. key, attribute and reference build a framework function over the
 * pool of the trace support's space and hand it to convert. A converted model evaluates through
 * getCachedResult with a tracer for the parameter object and turns missing-object errors into
 * ResultUnavailableException. It sends change listeners to the trace support and transfer
 * listeners to the transfer support.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport2;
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
 * Transforms OmeaFunctionModel 
 * into ObjectFunctionModel 
 * using an internal OmeaFunctionSupport2 for tracing.
 */
public class OmeaToObjectFunctionConverter2
{
    /**
     * Passed unchanged to each getCachedResult call made by the converted models.
     */
    private final OmeaContext  context;
    /**
     * Supplies the parameter space, a tracer for each evaluated object, fetching of unavailable
     * objects and the change listener registry, all shared by every model this converter returns.
     */
    private final OmeaFunctionSupport2 traceSupport;
    private final ObjectTransferSupport transferSupport;
    
    public OmeaToObjectFunctionConverter2( ObjectSpace space, OmeaContext context )
    {
        this.context = context;
        this.traceSupport = new OmeaFunctionSupport2( space, context );
        this.transferSupport = new ObjectTransferSupport();
        // Must run after traceSupport is assigned, since it receives that instance; every
        // converted model reports transfer state and registers transfer listeners through this
        // single transferSupport.
        this.transferSupport.useAnotherTransfers( traceSupport );
    }
    
    public ObjectFunctionModel<OmeaObjectId,Object> key()
    {
        // The cast requires the trace support's space to be an OmeaPoolSpace; any other
        // ObjectSpace makes this throw ClassCastException, and the same holds for attribute and
        // reference.
        return convert( OmeaFunctions.key( ((OmeaPoolSpace)traceSupport.getSpace()).getPool() ) );
    }

    public ObjectFunctionModel<OmeaObjectId,Object> attribute( String name )
    {
        return convert( OmeaFunctions.attribute( ((OmeaPoolSpace)traceSupport.getSpace()).getPool(), name ) );
    }

    public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> reference( String name )
    {
        // The declared return type only fits the OmeaIdFunction overload of convert, so that
        // overload is the one used here.
        return convert( OmeaFunctions.reference( ((OmeaPoolSpace)traceSupport.getSpace()).getPool(), name ) );
    }

    /**
     * Each call returns a new anonymous model, but all of them share context, traceSupport and
     * transferSupport rather than holding state of their own.
     */
    public ObjectFunctionModel<OmeaObjectId,Object> convert( final OmeaFunctionModel function )
    {
        return new ObjectFunctionModel<OmeaObjectId,Object>()
        {
            public ObjectSpace getParameterSpace()
            {
                return traceSupport.getSpace();
            }

            public ObjectSpace getResultSpace()
            {
                // The result space is derived from the function's declared result class, not from
                // the values it actually returns.
                return Spaces.javaClass( function.getResultClass() );
            }

            public boolean isEditable()
            {
                return false;
            }

            public Object getResult( OmeaObjectId object ) throws ResultUnavailableException
            {
                try
                {
                    // The tracer is obtained for this parameter object from the shared trace
                    // support and passed along with the context.
                    return function.getCachedResult( context, object, traceSupport.getTracer( object ) );
                }
                catch ( OmeaObjectUnavailableException e )
                {
                    // Asks the trace support to fetch the object named by the exception on behalf
                    // of the parameter object, then reports UNAVAILABLE at once instead of waiting
                    // for the fetch.
                    traceSupport.fetchObject( object, e.getObjectId() );
                    throw new ResultUnavailableException( ResultUnavailableException.Variant.UNAVAILABLE );
                }
                catch ( OmeaObjectDoesNotExistException e )
                {
                    // An object that does not exist maps to NOT_EXIST, and no fetch is requested.
                    throw new ResultUnavailableException( ResultUnavailableException.Variant.NOT_EXIST );
                }
            }

            // Updates are silently ignored, matching isEditable returning false.
            public void updateResult( OmeaObjectId object, Object value )
            {
            }

            public ObjectTransferState getObjectTransferState()
            {
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener( ObjectTransferListener l )
            {
                transferSupport.addObjectTransferListener( l );
            }

            public void removeObjectTransferListener( ObjectTransferListener l )
            {
                transferSupport.removeObjectTransferListener( l );
            }

            public void addObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
            {
                // Change listeners are stored by the shared trace support, not by this model.
                traceSupport.addObjectChangesListener( l );
            }

            public void removeObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
            {
                traceSupport.removeObjectChangesListener( l );
            }
        };
    }

    /**
     * Chosen when the argument's static type is OmeaIdFunction; results are object ids and the
     * result space is the pool the function points into.
     */
    public ObjectFunctionModel<OmeaObjectId,OmeaObjectId> convert( final OmeaIdFunction function )
    {
        return new ObjectFunctionModel<OmeaObjectId,OmeaObjectId>()
        {
            public ObjectSpace getParameterSpace()
            {
                return traceSupport.getSpace();
            }

            public ObjectSpace getResultSpace()
            {
                return Spaces.omeaPool( function.getResultPool() );
            }

            public boolean isEditable()
            {
                return false;
            }

            public OmeaObjectId getResult( OmeaObjectId object ) throws ResultUnavailableException
            {
                try
                {
                    // The cast relies on an id function yielding OmeaObjectId values; a null
                    // result passes the cast unchanged.
                    return (OmeaObjectId) function.getCachedResult( context, object, traceSupport.getTracer( object ) );
                }
                catch ( OmeaObjectUnavailableException e )
                {
                    // Same recovery as the general model: request the missing object, then report
                    // UNAVAILABLE.
                    traceSupport.fetchObject( object, e.getObjectId() );
                    throw new ResultUnavailableException( ResultUnavailableException.Variant.UNAVAILABLE );
                }
                catch ( OmeaObjectDoesNotExistException e )
                {
                    throw new ResultUnavailableException( ResultUnavailableException.Variant.NOT_EXIST );
                }
            }

            // Ignored, since the model is not editable.
            public void updateResult( OmeaObjectId object, Object value )
            {
            }

            public ObjectTransferState getObjectTransferState()
            {
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener( ObjectTransferListener l )
            {
                transferSupport.addObjectTransferListener( l );
            }

            public void removeObjectTransferListener( ObjectTransferListener l )
            {
                transferSupport.removeObjectTransferListener( l );
            }

            public void addObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
            {
                traceSupport.addObjectChangesListener( l );
            }

            public void removeObjectChangesListener( ObjectChangesListener<? super OmeaObjectId> l )
            {
                traceSupport.removeObjectChangesListener( l );
            }
        };
    }
}

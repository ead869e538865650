/*
 * Adapts an OmeaFunctionModel to the GUI's ObjectFunctionModel, so that the function's value can
 * be read for each Omea object id. Each result comes from the function's cached evaluation, using
 * a tracer for that id taken from an OmeaFunctionSupport built on the object set and the context.
 * The same support holds the change listeners, and its transfers are linked into this object. When
 * a result needs an object that is not yet available, a fetch is started and the caller gets an
 * UNAVAILABLE result.
 */
package torn.omea.framework.models;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class OmeaToFunctionBridge<V> extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId, V> {

    private final OmeaContext context;
    
    private final OmeaFunctionModel exp;
    private final boolean editable;
    private final OmeaFunctionSupport tracingSupport;

    public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp) {
        this(objects, context, exp, false);
    }

    public OmeaToFunctionBridge(ObjectSetModel<OmeaObjectId> objects, OmeaContext context, OmeaFunctionModel exp,
            boolean editable) {

        this.exp = exp;
        this.editable = editable;
        this.context = context;
        
        this.tracingSupport = new OmeaFunctionSupport(objects, context);
        // Linking the support's transfers here is what ties the fetches it starts to this object's
        // own transfer handling.
        useAnotherTransfers(tracingSupport);
    }

    public ObjectSpace getParameterSpace() {
        // Parameters are ids from the pool that the function is defined on.
        return Spaces.omeaPool(exp.getPool());
    }

    public ObjectSpace getResultSpace() {
        return null;
    }

    public V getResult(OmeaObjectId id) throws ResultUnavailableException {
        try {
            // The tracer is looked up per id from the support and passed into the cached
            // evaluation for that object.
            return (V) exp.getCachedResult(context, id, tracingSupport.getTracer(id));
        } catch (OmeaObjectUnavailableException e) {
            // The fetch is requested for the missing object reported by the exception, on behalf
            // of id, before UNAVAILABLE is thrown to the caller.
            tracingSupport.fetchObject(id, e.getObjectId());
            throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE);
        } catch (OmeaObjectDoesNotExistException e) {
            // A nonexistent object maps to NOT_EXIST, and no fetch is started for it.
            throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public void updateResult(OmeaObjectId object, Object value) {
    }

    public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> listener) {
        // Change listeners are kept by the support, not by this object.
        tracingSupport.addObjectChangesListener(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> listener) {
        tracingSupport.removeObjectChangesListener(listener);
    }

   
}

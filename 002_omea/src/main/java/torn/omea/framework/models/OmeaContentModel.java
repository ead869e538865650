/*
 * Exposes named slots as a read-only object content model for GUI components keyed by
 * OmeaObjectId; each slot is backed either by an Omea function model or by a GUI object function
 * model. One OmeaFunctionSupport, built over the held objects and the context, carries change
 * notifications from GUI function slots and fetch requests from Omea function slots, and listeners
 * registered here are attached to it. Omea function results are read from cache, and a missing
 * dependency becomes a fetch request plus a ResultUnavailableException.
 */
package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

/**
 * Umozliwia podlaczenie pod modele GUI funkcji Omei.
 * <p>
 * Zakazuje zmiany edytorskiej funkcji.
 */
public class OmeaContentModel extends ObjectTransferSupport implements ObjectContentModel<OmeaObjectId> {

    /**
     * Maps a slot id to its handler, which is either an OmeaFunctionModel or an
     * ObjectFunctionModel; the lookups tell the two apart with instanceof and treat anything else
     * as ObjectFunctionModel. A second add under the same id replaces the earlier handler.
     */
    private final HashMap slots = new HashMap();

    private final OmeaContext context;

    private final OmeaFunctionSupport support;

    public OmeaContentModel(ObjectSetModel<OmeaObjectId> holdObjects, OmeaContext context) {
        this.context = context;
        this.support = new OmeaFunctionSupport(holdObjects, context);
        useAnotherTransfers(support);
    }

    public void add(String id, OmeaFunctionModel function) {
        this.slots.put(id, function);
    }

    public void add(String id, ObjectFunctionModel function) {
        this.slots.put(id, function);
        // Forwards this slot's change events to the shared support so that listeners of this model
        // hear them; objects are cast to OmeaObjectId, so the slot must only report such ids.
        function.addObjectChangesListener(new ObjectChangesListener() {
            public void objectChanged(Object object) {
                support.fireObjectChanged((OmeaObjectId) object);
            }

            public void allObjectsChanged() {
                support.fireAllObjectsChanged();
            }
        });
    }

    public boolean containsSlot(String id) {
        return this.slots.containsKey(id);
    }

    public ObjectSpace getSpace() {
        return support.getSpace();
    }

    public Class getSlotClass(String slot) {
        final Object handler = this.slots.get(slot);
        if (handler instanceof OmeaFunctionModel) {
            return ((OmeaFunctionModel) handler).getResultClass();
        }
        return ((ObjectFunctionModel) handler).getResultSpace().commonClass();
    }

    public boolean isSlotEditable(String slot) {
        return false;
    }

    public Object getContent(OmeaObjectId id, String slot) throws ResultUnavailableException {
        final Object handler = this.slots.get(slot);
        if (handler instanceof OmeaFunctionModel) {
            try {
                return ((OmeaFunctionModel) handler).getCachedResult(context, id, support.getTracer(id));
            } catch (OmeaObjectUnavailableException e) {
                // The computation needed an object that is not loaded yet, so the support is asked
                // to fetch it on behalf of id, and meanwhile the caller gets UNAVAILABLE instead
                // of a result.
                support.fetchObject(id, e.getObjectId());
                throw new ResultUnavailableException(
                        ResultUnavailableException.Variant.UNAVAILABLE);
            } catch (OmeaObjectDoesNotExistException e) {
                throw new ResultUnavailableException(
                        ResultUnavailableException.Variant.NOT_EXIST);
            }
        }
        return ((ObjectFunctionModel) handler).getResult(id);
    }

    public void setContent(OmeaObjectId object, String slot, Object value) {
    }

    /**
     * Zwraca slot jako ObjectFunctionModel. Jezeli dostepem do slotu
     * jest funkcja Omeowa, to opakowuje ja w most z edytowalnoscia slotu.
     */
    public ObjectFunctionModel<OmeaObjectId, ?> extractSlot(String slot) {
        final Object handler = this.slots.get(slot);
        if (handler instanceof OmeaFunctionModel) {
            // Omea functions are wrapped in a bridge over the support's objects; since
            // isSlotEditable always returns false, the bridge is always given false for
            // editability.
            return new OmeaToFunctionBridge(support.getObjects(), context,
                    (OmeaFunctionModel) handler, isSlotEditable(slot)
            );
        } else {
            return (ObjectFunctionModel) handler;
        }
    }

    /* Obsluga eventow o zmianach obiektow. */

    public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        this.support.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        this.support.removeObjectChangesListener(l);
    }

}

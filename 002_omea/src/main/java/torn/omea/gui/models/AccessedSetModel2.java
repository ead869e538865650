/*
 * Keeps the set of distinct non-null objects reached by following a reference path from each
 * object of a source set. It uses the same two-map scheme as a counted mapping: each source id
 * maps to its current target, and each target has a count of source ids that reach it. Path
 * results come through a function bridge bound to the source set and its context, and changes from
 * either side trigger a recheck of one object or a full rebuild. A loaded flag makes lazy-load
 * requests reach the source only once per reset.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.util.Int;

/**
 * ```SELECT SOURCE.path ```
 *
 * is the set of all distinct non-null objects reached by <path> from objects in <source>
 */
public class AccessedSetModel2 extends OmeaObjectSetModel implements ObjectSetListener<OmeaObjectId>,ObjectChangesListener<OmeaObjectId> {
    private final OmeaObjectSetModel source;
    private final OmeaToFunctionBridge feature;

    public AccessedSetModel2(OmeaObjectSetModel source, String path) {
        // The path string is resolved into a reference against the source set's pool.
        this(source, OmeaFunctions.path(source.getPool(), path));
    }

    public AccessedSetModel2(OmeaObjectSetModel source, Reference path) {
        // The path's result pool becomes this model's pool, so the contents are ids from the
        // path's target pool.
        super(source.getContext(),path.getResultPool());
        this.source=source;
        feature= new OmeaToFunctionBridge(source, source.getContext(),path);
        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);

        useAnotherTransfers(source);
        useAnotherTransfers(feature);

        refreshLocal();
    }

    /**
     * Raw maps: source id to target id, and target id to an Int counter; a counter that reaches
     * zero is removed along with its key.
     */
    private final HashMap sourceToTarget=new HashMap();
    private final HashMap targetToCount=new HashMap();

    protected Set createObjects() {
        return targetToCount.keySet();
    }

    public void resetAll() {
        // Clearing the flag lets the next startLazyLoading call reach the source again.
        loaded=false;
        source.resetAll();
    }

    public void startLazyLoading() {
        // Calls after the first do nothing until resetAll clears the flag.
        if(loaded) return;
        loaded=true;
        source.startLazyLoading();
    }

    private void refreshLocal() {
        sourceToTarget.clear();
        targetToCount.clear();
        fireContentChanged();
        for(Iterator i=source.getObjects().iterator(); i.hasNext();) {
            checkObject((OmeaObjectId)(i.next()), true);
        }
    }

    private void checkObject(OmeaObjectId id,boolean shouldBe) {
        OmeaObjectId target=(OmeaObjectId)sourceToTarget.get(id);
        if(shouldBe) {
            try {
                OmeaObjectId newTarget=(OmeaObjectId)(feature.getResult(id));
                if(newTarget!=null) {
                    // An unchanged target needs no count change and no event.
                    if(target!=null && newTarget.equals(target))  return;
                    // When the old target loses its last referrer it is dropped and its removal
                    // fired before the new target is counted; otherwise its count just drops and
                    // the mapping is overwritten below.
                    if(target!=null && --((Int)targetToCount.get(target)).value==0) {
                        sourceToTarget.remove(id);
                        targetToCount.remove(target);
                        fireObjectRemoved(target);
                    }
                    sourceToTarget.put(id,newTarget);
                    Int counter=(Int)targetToCount.get(newTarget);
                    if(counter==null) {
                        targetToCount.put(newTarget,new Int(1));
                        fireObjectInserted(newTarget);
                    } else {
                        counter.value++;
                    }
                    return;
                }
            } catch (ResultUnavailableException e) {}
        }
        sourceToTarget.remove(id);
        // Reached on removal, a null result or an unavailable result; the id's target loses one
        // referrer.
        if(target!=null && --((Int)targetToCount.get(target)).value==0) {
            targetToCount.remove(target);
            fireObjectRemoved(target);
        }
    }

    public void contentChanged() {   refreshLocal();  }
    public void objectInserted(OmeaObjectId object) {  checkObject(object,true);  }
    public void objectRemoved(OmeaObjectId object) {  checkObject(object,false);  }

    public void allObjectsChanged() {   refreshLocal();  }
    /**
     * Changes can be reported for objects no longer in the source, which are then dropped.
     */
    public void objectChanged(OmeaObjectId object) {  checkObject(object, source.contains(object));  }
}

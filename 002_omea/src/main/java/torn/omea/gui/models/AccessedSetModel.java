/*
 * Maintains the set of distinct non-null values that a feature function gives for the objects of a
 * source set, and updates it per object as source members or their feature values change. One map
 * holds each source object's current value and another counts how many source objects share each
 * value. A value therefore enters the set with its first referrer and leaves with its last. Events
 * from both the source and the feature lead to the same per-object recheck, and full reloads
 * rebuild both maps.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

import torn.util.Int;

/**
 * ```SELECT SOURCE.feature ```
 *
 * is the set of all distinct non-null features of objects in <source>
 */
public class AccessedSetModel<K,V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>,ObjectChangesListener<K> {
    private final ObjectSetModel<K> source;
    private final ObjectFunctionModel<K,V> feature;

    public AccessedSetModel(ObjectSetModel<K> source,ObjectFunctionModel<K, V> feature) {
        super(feature.getResultSpace());
        this.source=source;
        this.feature=feature;
        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);

        useAnotherTransfers(source);
        useAnotherTransfers(feature);

        refreshLocal();
    }

    private final HashMap<K,V> sourceToTarget=new HashMap<>();
    private final HashMap<V,Int> targetToCount=new HashMap<>();

    /**
     * The live key set of the count map is the model's contents, so it shows every update at once.
     */
    protected Set<V> createObjects() {
        return targetToCount.keySet();
    }

    public void resetAll() {
        source.resetAll();
    }

    public void startLazyLoading() {
        source.startLazyLoading();
    }

    private void refreshLocal() {
        sourceToTarget.clear();
        targetToCount.clear();
        // Listeners get a content-changed event on the emptied set first, then one insert per
        // distinct value as the source objects are re-added.
        fireContentChanged();
        for( K k : source.getObjects()) {
            checkObject(k, true);
        }
    }

    /**
     * A false shouldBe, a null result or an unavailable result all take the removal path at the
     * end. Example: a and b both map to X, so X counts 2; removing a lowers it to 1 with no event,
     * and removing b lowers it to 0, which fires the removal of X.
     */
    private void checkObject(K id,boolean shouldBe) {
        V target=sourceToTarget.get(id);
        if(shouldBe) {
            try {
                V newTarget=feature.getResult(id);
                if(newTarget!=null) {
                    if(target!=null && newTarget.equals(target))  return;
                    if(target!=null && --targetToCount.get(target).value==0) {
                        sourceToTarget.remove(id);
                        targetToCount.remove(target);
                        fireObjectRemoved(target);
                    }
                    sourceToTarget.put(id,newTarget);
                    Int counter=targetToCount.get(newTarget);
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
        if(target!=null && --targetToCount.get(target).value==0) {
            targetToCount.remove(target);
            fireObjectRemoved(target);
        }
    }

    public void contentChanged() {   refreshLocal();  }
    public void objectInserted(K object) {  checkObject(object,true);  }
    public void objectRemoved(K object) {  checkObject(object,false);  }

    public void allObjectsChanged() {   refreshLocal();  }
    /**
     * The feature reports changes for any object, so membership in the source decides between
     * recheck and removal.
     */
    public void objectChanged(K object) {  checkObject(object, source.contains(object));  }
}

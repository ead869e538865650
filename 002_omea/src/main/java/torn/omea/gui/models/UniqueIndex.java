/*
 * Maintains the set of feature results over the objects of a source set, with a reverse lookup
 * from each result back to the source object that produced it. It listens to the source for
 * insertions, removals and wholesale changes, and to the feature for per-object changes. Single
 * objects are rechecked through checkObject and everything is rebuilt by refreshLocal. Two maps,
 * key-to-result and result-to-key, are kept in step, and each change to them fires the matching
 * set event; a null or unavailable result leaves the object without an entry.
 */
package torn.omea.gui.models;

import java.util.HashMap;
import java.util.Set;

// (input->output) forma table containing, input keys for each output
public class UniqueIndex<K,V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>, ObjectChangesListener<K> {

	private final ObjectSetModel<K> source;
	private final ObjectFunctionModel<K, V> feature;

	/**
	 * The model's space is the feature's result space, and listeners are attached before the first
	 * fill.
	 */
	public UniqueIndex(ObjectSetModel<K> source, ObjectFunctionModel<K,V> feature) {	   
		super(feature.getResultSpace());

		this.source = source;
		this.feature = feature;

		source.addObjectSetListener(this);
		feature.addObjectChangesListener(this);

		useAnotherTransfers(source);
		useAnotherTransfers(feature);

		refreshLocal();
	}

	/**
	 * Holds the current result per key so that a later change or removal can find the old result
	 * to drop.
	 */
	private final HashMap<K,V> sourceToTarget = new HashMap<K,V>();
	/**
	 * Backs both the set contents and getObjectForValue, so each result is expected to belong to
	 * one key.
	 */
	private final HashMap<V,K> targetToSource = new HashMap<V,K>();

	/**
	 * Returns null when the value is not currently a result of any source object.
	 */
	public K getObjectForValue(V value) {
		source.startLazyLoading();
		return targetToSource.get(value);
	}

	protected Set<V> createObjects() {
		// A HashMap key set is a live view, so the set follows later changes to the map.
		return targetToSource.keySet();
	}

	public void resetAll() {
		source.resetAll();
	}

	public void startLazyLoading() {
		source.startLazyLoading();
	}

	/**
	 * Listeners see one content reset first, then one insertion per source object that has a
	 * result.
	 */
	private void refreshLocal() {
		sourceToTarget.clear();
		targetToSource.clear();
		fireContentChanged();

		Set<K> sourceRecords = source.getObjects();
		for (K k : sourceRecords) {
			checkObject(k, true);
		}
	}

	/**
	 * shouldBe tells whether id belongs in the index. If id maps to "a" and the feature now yields
	 * "b", "a" is removed and "b" inserted, with an event for each. An unchanged result returns
	 * without events, and a null or unavailable result falls through to the removal below.
	 */
	private void checkObject(K id, boolean shouldBe) {
		V target = sourceToTarget.get(id);
		if (shouldBe) {
			try {
				V newTarget = feature.getResult(id);
				if (newTarget != null) {
					if (target != null && newTarget.equals(target)) {
						return;
					}

					if (target != null) {
						sourceToTarget.remove(id);
						targetToSource.remove(target);
						fireObjectRemoved(target);
					}

					// The new result must not already belong to another key.
					assert !targetToSource.containsKey(newTarget);
					sourceToTarget.put(id, newTarget);
					targetToSource.put(newTarget, id);
					fireObjectInserted(newTarget);
					return;
				}
			} catch (ResultUnavailableException e) {
				// Do nothing
			}
		}
		// Reached when the object should be absent or has no usable result; any old entry is
		// dropped.
		if (target != null) {
			sourceToTarget.remove(id);
			targetToSource.remove(target);
			fireObjectRemoved(target);
		}
	}

	public void contentChanged() {
		refreshLocal();
	}

	public void objectInserted(K object) {
		checkObject(object, true);
	}

	public void objectRemoved(K object) {
		checkObject(object, false);
	}

	public void allObjectsChanged() {
		refreshLocal();
	}

	public void objectChanged(K object) {
		// A change for an object no longer in the source removes its entry rather than adding one.
		checkObject(object, source.contains(object));
	}
}

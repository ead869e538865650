/*
 * Presents the objects of a set model as an indexed list kept sorted by a comparator applied to
 * each object's value under a function model. Each listed object is wrapped in a Pair holding its
 * sort value. cTable holds the Pairs in sorted order and aToc maps each object to its Pair, so its
 * position is found by binary search. Set events from root and change events from the function
 * add, remove or reposition single entries, while whole-content events rebuild the table. Each
 * change reaches ObjectListListeners with the index where it happened, and sortUsingModels swaps
 * the function and comparator and rebuilds.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;

public class SetBasedListModel<E> extends ObjectTransferSupport implements SortableModel<E>, ObjectListModel<E>,
		ObjectSetListener<E>, ObjectChangesListener<E> {

	private final ObjectSetModel<E> root;
	private Comparator comparator;
	private ObjectFunctionModel<E,?> function;

	/**
	 * Pairs order by the comparator on sortValue, with ties broken by the Pairs' hash codes so
	 * that distinct objects with equal sort values still have a fixed order for binarySearch.
	 */
	private class Pair implements Comparable {
		public final E element;
		public final Object sortValue;

		public Pair(E element, Object sortValue) {
			this.element = element;
			this.sortValue = sortValue;
		}

		public int compareTo(Object o) {
			// The comparator must accept whatever the function returns, including null if the
			// function yields null.
			int result = comparator.compare(sortValue, ((Pair) o).sortValue);
			if (result != 0) {
				return result;
			}
			return hashCode() - o.hashCode();
		}
	}

	/**
	 * Kept in ascending Pair order; a position here is the list index reported to listeners.
	 */
	private ArrayList<Comparable<SetBasedListModel<E>.Pair>> cTable = new ArrayList<Comparable<SetBasedListModel<E>.Pair>>();
	/**
	 * The stored Pair keeps the sort value from insertion time, which is what binarySearch needs
	 * to locate the entry after the function's result has changed.
	 */
	private HashMap<E, SetBasedListModel<E>.Pair> aToc = new HashMap<E, SetBasedListModel<E>.Pair>();

	public SetBasedListModel(ObjectSetModel<E> root, ObjectFunctionModel<E,?> function, Comparator comparator) {
		this.root = root;
		this.comparator = comparator;
		this.function = function;

		function.addObjectChangesListener(this);
		useAnotherTransfers(root);
		useAnotherTransfers(function);

		// The initial fill runs before root is subscribed, so root's own events start after the
		// table is built.
		refreshAll();
		root.addObjectSetListener(this);
	}

	/**
	 * Detaches the old function's listener and transfers before attaching the new ones, then
	 * rebuilds with fresh sort values; the root subscription is unchanged.
	 */
	public void sortUsingModels(ObjectFunctionModel<E,?> function, Comparator comparator) {
		this.function.removeObjectChangesListener(this);
		dropAnotherTransfers(this.function);

		this.function = function;
		this.function.addObjectChangesListener(this);
		useAnotherTransfers(function);

		this.comparator = comparator;

		refreshAll();
	}

	/**
	 * Undoes each registration made by the constructor and sortUsingModels; list listeners stay
	 * registered.
	 */
	public void dispose() {
		dropAnotherTransfers(root);
		dropAnotherTransfers(function);
		function.removeObjectChangesListener(this);
		root.removeObjectSetListener(this);
	}

	private void refreshAll() {
		cTable.clear();
		aToc.clear();
		// Listeners see the reset before the per-object insertions that rebuild the table.
		fireContentChanged();
		for (E o : root.getObjects()) {
			addObject(o);
		}
	}

	/**
	 * Objects that are not listed are ignored; otherwise the stored Pair's search result is the
	 * index reported, e.g. removing the third entry fires objectRemoved(2, object).
	 */
	private void removeObject(E object) {
		SetBasedListModel<E>.Pair pair = aToc.get(object);
		if (pair == null) {
			return;
		}
		int index = Collections.binarySearch(cTable, pair);
		cTable.remove(index);
		aToc.remove(pair.element);
		fireObjectRemoved(index, object);
	}

	/**
	 * An object whose sort value is unavailable stays out of the list, and one already listed is
	 * not added twice.
	 */
	private void addObject(E object) {
		Object sortValue;
		try {
			sortValue = function.getResult(object);
		} catch (ResultUnavailableException e) {
			return;
		}
		SetBasedListModel<E>.Pair pair = aToc.get(object);
		if (pair != null) {
			return;
		}
		pair = new Pair(object, sortValue);
		aToc.put(object, pair);
		// binarySearch returns minus the insertion point minus one for an absent key; with three
		// entries and the new Pair sorting between the first two, it returns -2, giving index 1.
		int index = -Collections.binarySearch(cTable, pair) - 1;
		cTable.add(index, pair);
		fireObjectInserted(index, object);
	}

	/**
	 * Removes the entry under its old sort value, then reinserts it with a fresh one if root still
	 * holds it and the value is available. Listeners get a removal and an insertion even when the
	 * position is unchanged.
	 */
	private void moveObject(E object) {
		SetBasedListModel<E>.Pair pair = aToc.get(object);
		if (pair != null) {
			int index = Collections.binarySearch(cTable, pair);
			cTable.remove(index);
			aToc.remove(pair.element);
			fireObjectRemoved(index, object);
		}

		if (!root.contains(object)) return;

		try {
			Object sortValue = function.getResult(object);
			pair = new Pair(object, sortValue);
			aToc.put(object, pair);
			int index = -Collections.binarySearch(cTable, pair) - 1;
			cTable.add(index, pair);
			fireObjectInserted(index, object);
		} catch (ResultUnavailableException e) {
			// It is OK
		}
	}

	public void objectChanged(E object) {
		// Changes for objects outside the function's parameter space are ignored.
		if (function.getParameterSpace().isValid(object)) {
			moveObject(object);
		}
	}

	public void allObjectsChanged() {
		refreshAll();
	}

	public void contentChanged() {
		refreshAll();
	}

	public void objectInserted(E object) {
		addObject(object);
	}

	public void objectRemoved(E object) {
		removeObject(object);
	}

	public int getObjectCount() {
		return cTable.size();
	}

	public E getObject(int index) {
		// An out-of-range index yields null instead of an exception.
		if (index < 0 || index >= cTable.size()) {
			return null;
		}
		return ((Pair) cTable.get(index)).element;
	}

	/**
	 * Returns -1 for objects not in the list.
	 */
	public int getIndex(Object object) {
		SetBasedListModel<E>.Pair pair = aToc.get(object);
		if (pair == null) {
			return -1;
		}
		return Collections.binarySearch(cTable, pair);
	}

	/**
	 * Notified in registration order; a listener added twice receives each event twice.
	 */
	private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);

	public void addObjectListListener(ObjectListListener<? super E> listener) {
		listeners.add(listener);
	}

	public void removeObjectListListener(ObjectListListener<? super E> listener) {
		// Removes one registration and throws when there is none.
		if (!listeners.remove(listener)) {
			throw new RuntimeException("Listener has not been registered: " + listener);
		}
	}

	private void fireContentChanged() {
		for (ObjectListListener<? super E> listener : listeners) {
			listener.contentChanged(this);
		}
	}

	private void fireObjectInserted(int index, E object) {
		for (ObjectListListener<? super E> listener : listeners) {
			listener.objectInserted(this, index, object);
		}
	}

	private void fireObjectRemoved(int index, E object) {
		for (ObjectListListener<? super E> listener : listeners) {
			listener.objectRemoved(this, index, object);
		}
	}

}

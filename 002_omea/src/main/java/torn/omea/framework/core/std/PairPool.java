/*
 * Identifies each object of this pool by a pair of ids, one drawn from a left pool and one from a
 * right pool. Ids are built with getObjectId. Optional read-only slots expose each half of the
 * pair as a reference into the matching pool. Ordering uses the default comparators of the two
 * underlying pools: left-first by default, or right-first on request. The pool and slot fields are
 * transient, and after deserialization they are copied from the pool registered under the same id,
 * which must already exist.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;

public class PairPool extends StandardPool {

	static final long serialVersionUID = 2019947160952449164L;

	private transient  OmeaPool leftPool;
	private transient OmeaPool rightPool;

	private transient String leftSlot;
	private transient String rightSlot;

	public OmeaPool getLeftPool() {
		return leftPool;
	}

	public OmeaPool getRightPool() {
		return rightPool;
	}

	/**
	 * Composes the id of an object in this pool specifying ids of left and right part of the
	 * combination.
	 *
	 * @param left the left part of the combination
	 * @param right the right part of the combination
	 */
	public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
		// These membership checks run only when assertions are enabled; otherwise the pair is
		// built unchecked.
		assert leftPool.contains(left);
		assert rightPool.contains(right);

		return new Id(this, left, right);
	}

	public PairPool(ContextMetaData metadata, String id, OmeaPool leftPool, OmeaPool rightPool) {
		// Delegates with a null factory.
		this(metadata, id, null, leftPool, rightPool);
	}

	public PairPool(ContextMetaData metadata, String id, OmeaObjectFactory factory,
					OmeaPool leftPool, OmeaPool rightPool) {
		super(metadata, id, factory);

		this.leftPool = leftPool;
		this.rightPool = rightPool;
	}

	public String getLeftSlot() {
		return leftSlot;
	}

	public String getRightSlot() {
		return rightSlot;
	}

	/**
	 * Calling this again overwrites leftSlot but adds a further slot rather than replacing the
	 * first.
	 */
	public void addInternalLeftReference(String slot) {
		leftSlot = slot;
		addSlot(new InternalReference(slot, true));
	}

	public void addInternalRightReference(String slot) {
		rightSlot = slot;
		addSlot(new InternalReference(slot, false));
	}

	/**
	 * Slot whose value is not stored but read from the pair id itself; leftOrRight set to true
	 * selects the left half.
	 */
	private class InternalReference extends ObjectReference {

		private final String slot;
		private final boolean leftOrRight;

		public InternalReference(String slot, boolean leftOrRight) {
			this.slot = slot;
			this.leftOrRight = leftOrRight;
		}

		public OmeaPool getRefencedPool() {
			return leftOrRight ? leftPool : rightPool;
		}

		public OmeaObjectId getReference(OmeaObject object) {
			// The cast requires the object to belong to this pool, so that its id is a
			// PairPool.Id.
			Id id = (Id)object.getId();
			return leftOrRight ? id.getLeft() : id.getRight();
		}

		public void setReference(OmeaObject object, OmeaObjectId target) throws OmeaException {
			// Always throws, because the referenced object is fixed by the object's own id.
			throw new OmeaException("Cannot change read only slot: " + slot);
		}

		public OmeaPool getPool() {
			return PairPool.this;
		}

		public String getSlot() {
			return slot;
		}

		public boolean isReadonly() {
			return true;
		}
	}

	public Comparator getDefaultComparator() {
		return getSortByLeftComparator();
	}

	/**
	 * Created lazily on first request; being transient, it is rebuilt the same way after
	 * deserialization.
	 */
	private transient Comparator sortByLeft = null;

	/**
	 * A default comparator comparing first the left objects and then the right objects.
	 */
	public Comparator getSortByLeftComparator() {
		if(sortByLeft == null) sortByLeft = new SortByLeftComparator();
		return sortByLeft;
	}

	private transient Comparator sortByRight = null;

	/**
	 * A comparator comparing first the right objects and then the left objects.
	 */
	public Comparator getSortByRightComparator() {
		if(sortByRight == null) sortByRight = new SortByRightComparator();
		return sortByRight;
	}

	private class SortByLeftComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return compare((Id)o1, (Id)o2);
		}

		/**
		 * For ids (a, x) and (a, y), the left comparison returns 0, so the order falls to the
		 * right pool's comparison of x and y.
		 */
		public int compare(Id id1, Id id2) {
			int result = leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
			if(result != 0) return result;
			return rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
		}
	}

	private class SortByRightComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			return compare((Id)o1, (Id)o2);
		}

		public int compare(Id id1, Id id2) {
			int result = rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
			if(result != 0) return result;
			return leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Takes the pool registered under this id in the metadata and copies its transient state;
		// the cast requires that entry to be a PairPool.
		PairPool pool = (PairPool)getMetaData().getPool(id);
		leftSlot = pool.leftSlot;
		rightSlot = pool.rightSlot;
		leftPool = pool.leftPool;
		rightPool = pool.rightPool;
	}

	/**
	 * This class is used by {@link PairPool} as an id of pair of objects.
	 *
	 * @see PairPool
	 */
	public static class Id extends AbstractObjectId {

		static final long serialVersionUID = -4545435417813847090L;

		private final OmeaObjectId left;
		private final OmeaObjectId right;

		public PairPool getPairPool() {
			return (PairPool)pool;
		}

		public OmeaPool getLeftPool() {
			return left.getPool();
		}

		public OmeaPool getRightPool() {
			return right.getPool();
		}

		public OmeaObjectId getLeft() {
			return left;
		}

		public OmeaObjectId getRight() {
			return right;
		}

		public Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
			super(pool);

			this.right = right;
			this.left = left;
		}

		/**
		 * Equal ids share the pool, left and right parts, so they get equal sums, which keeps this
		 * consistent with equals.
		 */
		public int hashCode() {
			return pool.hashCode() + left.hashCode() + right.hashCode();
		}

		public boolean equals(Object obj) {
			if(!(obj instanceof Id)) return false;

			Id _obj = (Id)obj;

			// Position matters, so (a, b) and (b, a) in the same pool are not equal.
			if(!pool.equals(_obj.getPool())) return false;
			return left.equals(_obj.left) && right.equals(_obj.right);
		}
	}
}

package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

public class ListPool extends StandardPool implements Comparator {

	static final long serialVersionUID = -3775104941991880908L;

	private transient OmeaPool ownerPool;
	private transient Class keyClass;

	public Class getKeyClass() {
		return keyClass;
	}

	public OmeaPool getOwnerPool() {
		return ownerPool;
	}

	/**
	 * Returns the {@link ListPool.ListObjectId} that identifies an object in this pool associated
	 * with the specified owner object id and the specified key.
	 *
	 * @param owner the id of the pool's owner object
	 * @param key the pool's key
	 * @return the id of the associated object
	 */
	public final OmeaObjectId getObjectId(OmeaObjectId owner, Object key) {
		assert ownerPool.contains(owner);
		assert keyClass.isInstance(key);

		return new ListObjectId(this, owner, key);
	}

	public ListPool(ContextMetaData metadata, String id, OmeaPool ownerPool, Class keyClass) {
		this(metadata, id, null, ownerPool, keyClass);
	}

	public ListPool(ContextMetaData metadata, String id, OmeaObjectFactory factory, OmeaPool ownerPool, Class keyClass) {
		super(metadata, id, factory);

		this.ownerPool = ownerPool;
		this.keyClass = keyClass;
	}

	@Override
	public Comparator getDefaultComparator() {
		return this;
	}

	public int compare(Object o1, Object o2) {
		return compare((ListObjectId)o1, (ListObjectId)o2);
	}

	public int compare(ListObjectId id1, ListObjectId id2) {
		int result = ownerPool.getDefaultComparator().compare(id1.getOwner(), id2.getOwner());
		if(result != 0) return result;
		return ((Comparable)id1.getKey()).compareTo(id2.getKey());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		ListPool pool = (ListPool)getMetaData().getPool(id);

		keyClass = pool.keyClass;
		ownerPool = pool.ownerPool;
	}

	public class ListObjectId extends AbstractObjectId {

		static final long serialVersionUID = 2223362857148097342L;

		private final OmeaObjectId owner;
		private final Object key;

		public ListPool getListPool() {
			return (ListPool)pool;
		}

		public OmeaPool getOwnerPool() {
			return owner.getPool();
		}

		/**
		 * Returns the id of the owner object of this object.
		 *
		 * @return the <code>OmeaObjectId</code> of the "owner" object
		 */
		public OmeaObjectId getOwner() {
			return owner;
		}

		/**
		 * Returns the key that differentiates this object from among other objects in the same pool
		 * sharing the same owner object.
		 *
		 * @return key that identifies this object within a {@link ListPool}.
		 */
		public Object getKey() {
			return key;
		}

		/**
		 * Constructs the id of a new object in specified pool. The {@link ListPool} identifies
		 * objects in such as pool by a combination of the pool and some key which is unique only
		 * within given context of owner object.
		 *
		 * @param pool the pool that this objects belongs to
		 * @param owner the <code>OmeaObjectId</code> of the associated "owner" object
		 * @param key key that identifies this object in the given <code>pool</code> only within the
		 * context of the specified <code>owner</code> object
		 */
		public ListObjectId(ListPool pool, OmeaObjectId owner, Object key) {
			super(pool);

			this.key = key;
			this.owner = owner;
		}

		public int hashCode() {
			return pool.hashCode() + owner.hashCode() + key.hashCode();
		}

		public boolean equals(Object obj) {
			if(!(obj instanceof ListObjectId)) return false;

			ListObjectId _obj = (ListObjectId)obj;

			if(!pool.equals(_obj.getPool())) return false;
			return owner.equals(_obj.owner) && key.equals(_obj.key);
		}
	}
}

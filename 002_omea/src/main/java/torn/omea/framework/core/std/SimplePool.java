package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Comparator;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.meta.ContextMetaData;

public class SimplePool extends StandardPool implements Comparator {

	static final long serialVersionUID = -3775104941991880908L;

	private transient Class keyClass;

	public Class getKeyClass() {
		return keyClass;
	}

	/**
	 * Returns the {@link SimplePool.Id} that identifies an object in this pool associated with
	 * the specified key.
	 *
	 * @param key the pool's key
	 * @return the id of the associated object
	 */
	public final Id getObjectId(Object key) {
		assert keyClass.isInstance(key);
		return new Id(this, key);
	}

	public SimplePool(ContextMetaData metadata, String id, Class keyClass) {
		this(metadata, id, null, keyClass);
	}

	public SimplePool(ContextMetaData metadata, String id, OmeaObjectFactory factory, Class keyClass) {
		super(metadata, id, factory);
		this.keyClass = keyClass;
	}

	@Override
	public Comparator getDefaultComparator() {
		return this;
	}

	public int compare(Object o1, Object o2) {
		return compare((Id)o1, (Id)o2);
	}

	public int compare(Id id1, Id id2) {
		return ((Comparable)id1.getKey()).compareTo(id2.getKey());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		SimplePool pool = (SimplePool)getMetaData().getPool(id);

		keyClass = pool.keyClass;
	}

	public static class Id extends AbstractObjectId {

		static final long serialVersionUID = 2223362857148097342L;

		private final Object key;

		public StandardPool getSimplePool() {
			return (StandardPool)pool;
		}

		/**
		 * Returns the key that uniquely identifies the object in the pool.
		 *
		 * @return key that identifies this object within a {@link SimplePool}.
		 */
		public Object getKey() {
			return key;
		}

		/**
		 * Constructs the id of a new object in specified pool. The object is identified by a
		 * combination of the pool and the key.
		 *
		 * @param pool the pool that this objects belongs to
		 * @param key key that identifies this object in the given <code>pool</code>
		 */
		public Id(StandardPool pool, Object key) {
			super(pool);
			this.key = key;
		}

		public int hashCode() {
			return pool.hashCode() + key.hashCode();
		}

		public boolean equals(Object obj) {
			if(!(obj instanceof Id)) return false;

			Id _obj = (Id)obj;

			if(!pool.equals(_obj.getPool())) return false;
			return key.equals(_obj.key);
		}
	}
}

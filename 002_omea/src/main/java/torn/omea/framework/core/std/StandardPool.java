package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

/**
 * Class providing default implementation ({@link CubeObject}) for {@link OmeaObject} objects
 * stored in a pool with homogeneous attribute set - all the objects use the same set of attributes
 * as defined by the pool's attributes {@link #addAttribute(String, Class)} and
 * {@link #addReference(String, StandardPool)}.
 *
 * @see OmeaPool
 */
public abstract class StandardPool extends AbstractPool {

	static final long serialVersionUID = -6126848431604993179L;

	public StandardPool(ContextMetaData metadata, String id, OmeaObjectFactory factory) {
		super(metadata, id);
		this.factory = factory != null ? factory : cubeFactory;
	}

	private transient HashMap slots = new HashMap();
	private transient int cubeSlotCount = 0;

	int getAllCubeSlotCount() {
		return cubeSlotCount;
	}

	int getExclusiveCubeSlot() {
		return cubeSlotCount++;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Attribute and reference definition methods
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	protected void addSlot(ObjectAttribute attribute) {
		assert attribute.getPool() == this;
		slots.put(attribute.getSlot(), attribute);
	}

	protected void addSlot(ObjectReference reference) {
		assert reference.getPool() == this;
		slots.put(reference.getSlot(), reference);
	}

	/**
	 * Adds a new attribute to the pool. The attribute's value type is specified by its class.
	 *
	 * @param slot name that identifies the attribute
	 * @param clazz the attribute's value type
	 */
	public void addAttribute(String slot, Class clazz) {
		addAttribute(slot, clazz, false);
	}

	public void addAttribute(String slot, Class clazz, boolean readonly) {
		addSlot(new CubeAttribute(this, slot, clazz, readonly));
	}

	/**
	 * Adds a new reference to the pool to an object in specified pool.
	 *
	 * @param slot name that identifies the reference in this pool
	 * @param target the pool that objects will reference in this slot
	 */
	public void addReference(String slot, StandardPool target) {
		addReference(slot, target, false);
	}

	public void addReference(String slot, StandardPool target, boolean readonly) {
		addSlot(new CubeReference(this, slot, target, readonly));
	}

	public void addParentReference() {
		addReference("parent", this);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	//	Slot lookup methods
	//
	////////////////////////////////////////////////////////////////////////////

	public boolean isAttribute(String slotId) {
		return slots.get(slotId) instanceof ObjectAttribute;
	}

	public boolean isReference(String slotId) {
		return slots.get(slotId) instanceof ObjectReference;
	}

	public boolean isSlotReadonly(String slotId) {
		ObjectSlot slot = (ObjectSlot)slots.get(slotId);
		assert slot != null : "Illegal slot " + 	"(pool: " + this + ", slot: " + slotId + ')';
		return slot.isReadonly();
	}

	public Class getAttributeClass(String slotId) {
		ObjectSlot slot = (ObjectSlot)slots.get(slotId);
		assert slot != null : "Illegal slot " + 	"(pool: " + this + ", slot: " + slotId + ')';

		if(slot instanceof ObjectAttribute)
			return ((ObjectAttribute)slot).getAttributeClass();

		throw new RuntimeException("Not an attribute slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public OmeaPool getReferencedPool(String slotId) {
		ObjectSlot slot = (ObjectSlot)slots.get(slotId);
		assert slot != null : "Illegal slot " + 	"(pool: " + this + ", slot: " + slotId + ')';

		if(slot instanceof ObjectReference)
			return ((ObjectReference)slot).getRefencedPool();

		throw new RuntimeException("Not a reference slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public Collection getSlotCollection() {
		return slots.keySet();
	}

	public ObjectAttribute getAttributeHandler(String slotId) {
		ObjectSlot slot = (ObjectSlot)slots.get(slotId);
		assert slot != null : "Illegal slot " + 	"(pool: " + this + ", slot: " + slotId + ')';

		if(slot instanceof ObjectAttribute)
			return (ObjectAttribute)slot;

		throw new RuntimeException("Not an attribute slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public ObjectReference getReferenceHandler(String slotId) {
		ObjectSlot slot = (ObjectSlot)slots.get(slotId);
		assert slot != null : "Illegal slot " + 	"(pool: " + this + ", slot: " + slotId + ')';

		if(slot instanceof ObjectReference)
			return (ObjectReference)slot;

		throw new RuntimeException("Not a reference slot (pool: " + this + ", slot: " + slotId + ')');
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Basic CubeObjects factory
	//
	///////////////////////////////////////////////////////////////////////////////////////////////

	private static class CubeFactory implements OmeaObjectFactory {
		public OmeaObject createObject(OmeaObjectId id, boolean exists) {
			return new CubeObject(id, exists);
		}

		public void signObject(OmeaObject object) {
			((CubeObject)object).lock();
		}
	}

	public static final OmeaObjectFactory cubeFactory = new CubeFactory();

	private transient OmeaObjectFactory factory;

	public OmeaObjectFactory getFactory() {
		return factory;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		StandardPool pool = (StandardPool)getMetaData().getPool(id);

		slots = pool.slots;
		cubeSlotCount = pool.cubeSlotCount;
		factory = pool.factory;
	}
}

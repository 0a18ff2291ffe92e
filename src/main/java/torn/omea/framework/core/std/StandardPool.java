/*
 * Base class for pools that keep a table of named slots, either attributes or references, plus a
 * factory that creates the pool's objects. Slots enter through addAttribute, addReference or a
 * subclass's addSlot, keyed by name, so reusing a name replaces the earlier slot. Lookups by name
 * then report a slot's kind, read-only flag, attribute class or target pool. A counter hands out
 * consecutive slot indexes through getExclusiveCubeSlot. When no factory is given, the shared
 * cubeFactory creates CubeObject instances and locks them on signing. All of this state is
 * transient and is copied on deserialization from the pool that the metadata holds under the same
 * id.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.meta.ContextMetaData;

public abstract class StandardPool extends AbstractPool {

	static final long serialVersionUID = -6126848431604993179L;

	public StandardPool(ContextMetaData metadata,
						String id,
						OmeaObjectFactory factory) {
		super(metadata, id);

		// A null factory selects the shared cubeFactory.
		this.factory = factory != null ? factory : cubeFactory;
	}

	private transient Map<String, ObjectSlot> slots; //key - slot name, value - StandardPool.ObjectSlot
	private transient int cubeSlotCount;

	{
		// Initialised at construction; readObject later replaces both fields with the registered
		// pool's values.
		slots = new HashMap<String, ObjectSlot>();
		cubeSlotCount = 0;
	}

	int getAllCubeSlotCount() {
		return cubeSlotCount;
	}

	/**
	 * Post-increment returns the current value, so calls yield 0, 1, 2 and so on, and the counter
	 * always equals the number of indexes handed out.
	 */
	int getExclusiveCubeSlot() {return cubeSlotCount++;}

	/**
	 * Only slots owned by this pool may be added (checked when assertions are on); put silently
	 * replaces a slot with the same name.
	 */
	protected void addSlot(ObjectAttribute attribute) {
		assert attribute.getPool() == this;
		slots.put(attribute.getSlot(), attribute);
	}

	protected void addSlot(ObjectReference reference) {
		assert reference.getPool() == this;
		slots.put(reference.getSlot(), reference);
	}

	public void addAttribute(String slot, Class clazz) {
		addAttribute(slot, clazz, false);
	}

	public void addAttribute(String slot, Class clazz, boolean readonly) {
		addSlot(new CubeAttribute(this, slot, clazz, readonly));
	}

	public void addReference(String slot, StandardPool target) {
		addReference(slot, target, false);
	}

	public void addReference(String slot, StandardPool target, boolean readonly) {
		addSlot(new CubeReference(this, slot, target, readonly));
	}

	public void addParentReference() {
		// Adds a reference named "parent" that targets this same pool, so an object can point to
		// another object in its own pool.
		addReference("parent", this);
	}

	public boolean isAttribute(String slotId) {
		// An unknown slot gives null, which is not an instance, so this returns false instead of
		// failing.
		return (slots.get(slotId) instanceof ObjectAttribute);
	}

	public boolean isReference(String slotId) {
		return (slots.get(slotId) instanceof ObjectReference);
	}

	public boolean isSlotReadonly(String slotId) {
		ObjectSlot slot = slots.get(slotId);

		assert slot != null : "Illegal slot " +
				"(pool: " + this +
				", slot: " + slotId + ')';

		// With assertions disabled, an unknown slot makes this line throw NullPointerException.
		return slot.isReadonly();
	}

	public Class getAttributeClass(String slotId) {
		ObjectSlot slot = slots.get(slotId);

		assert slot != null : "Illegal slot " +
				"(pool: " + this +
				", slot: " + slotId + ')';

		if(slot instanceof ObjectAttribute) {
			return ((ObjectAttribute)slot).getAttributeClass();
		}

		// Also reached for an unknown slot when assertions are off, because null fails the
		// instanceof test.
		throw new RuntimeException("Not an attribute slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public OmeaPool getReferencedPool(String slotId) {
		ObjectSlot slot = slots.get(slotId);

		assert slot != null : "Illegal slot " +
				"(pool: " + this +
				", slot: " + slotId + ')';

		if(slot instanceof ObjectReference) {
			return ((ObjectReference)slot).getRefencedPool();
		}

		throw new RuntimeException("Not a reference slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public Collection<String> getSlotCollection() {
		// Returns the map's live key view, so slots added later appear in it.
		return slots.keySet();
	}

	public ObjectAttribute getAttribute(String slotId) {
		ObjectSlot slot = slots.get(slotId);

		assert slot != null : "Illegal slot " +
				"(pool: " + this +
				", slot: " + slotId + ')';

		if(slot instanceof ObjectAttribute) {
			return (ObjectAttribute)slot;
		}

		throw new RuntimeException("Not an attribute slot (pool: " + this + ", slot: " + slotId + ')');
	}

	public ObjectReference getReference(String slotId) {
		ObjectSlot slot = slots.get(slotId);

		assert slot != null : "Illegal slot " +
				"(pool: " + this +
				", slot: " + slotId + ')';

		if(slot instanceof ObjectReference) {
			return (ObjectReference)slot;
		}

		throw new RuntimeException("Not a reference slot (pool: " + this + ", slot: " + slotId + ')');
	}

	/**
	 * Default factory: it creates CubeObject instances and locks them when signed; signObject
	 * throws ClassCastException for any other object type.
	 */
	private static class CubeFactory
			implements OmeaObjectFactory {

		public OmeaObject createObject(OmeaObjectId id, boolean exists) {
			return new CubeObject(id, exists);
		}

		public void signObject(OmeaObject object) {
			((CubeObject)object).lock();
		}
	}

	/**
	 * A single shared instance with no state of its own, used by every pool built without a custom
	 * factory.
	 */
	public static final OmeaObjectFactory cubeFactory = new CubeFactory();

	private transient OmeaObjectFactory factory;
	public OmeaObjectFactory getFactory() {return factory;}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// The registered pool must be a StandardPool, and this copy shares its slot map, counter
		// and factory rather than owning its own.
		StandardPool pool = (StandardPool)getMetaData().getPool(id);

		slots = pool.slots;
		cubeSlotCount = pool.cubeSlotCount;
		factory = pool.factory;
	}
}

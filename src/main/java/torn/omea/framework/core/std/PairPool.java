/*
 * Defines a pool whose object ids are pairs, each made of one id from a left pool and one from a
 * right pool. getObjectId builds a PairPool.Id from the two halves. The read-only internal
 * reference slots, added through addInternalLeftReference and addInternalRightReference, expose
 * each half of an object's id as a reference into the matching pool. Ids sort by left half first
 * and right half second by default, with each half compared by its own pool's default comparator.
 * The pool links and slot names are transient, so after deserialization they are copied from the
 * pool that the metadata holds under the same id, which must already be registered.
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

	final static long serialVersionUID = 2019947160952449164L;

	private transient OmeaPool leftPool;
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
	 * The assertions check pool membership only when assertions are enabled; otherwise any two ids
	 * are paired. Each call returns a new Id instance, so callers must compare ids with equals
	 * rather than ==.
	 */
	public Id getObjectId(OmeaObjectId left, OmeaObjectId right) {
		assert leftPool.contains(left);
		assert rightPool.contains(right);

		return new Id(this, left, right);
	}

	public PairPool(ContextMetaData metadata,
					String id,
					OmeaPool leftPool,
					OmeaPool rightPool) {
		// A null factory makes StandardPool fall back to the shared cubeFactory.
		this(metadata, id, null, leftPool, rightPool);
	}

	public PairPool(ContextMetaData metadata,
					String id,
					OmeaObjectFactory factory,
					OmeaPool leftPool,
					OmeaPool rightPool) {
		super(metadata, id, factory);

		this.leftPool = leftPool;
		this.rightPool = rightPool;
	}

	public String getLeftSlot() {return leftSlot;}
	public String getRightSlot() {return rightSlot;}

	/**
	 * Records the slot name for getLeftSlot and registers a read-only reference slot under it; a
	 * second call with the same name replaces the earlier slot in the slot table.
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
	 * A reference slot whose target is not stored but read from the object's own pair id, which is
	 * why it cannot be set.
	 */
	private class InternalReference
			extends ObjectReference {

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
			// The cast assumes the object belongs to this pool, so its id is a PairPool.Id; any
			// other id type throws ClassCastException.
			Id id = (Id)object.getId();
			return leftOrRight ? id.getLeft() : id.getRight();
		}

		public void setReference(OmeaObject object, OmeaObjectId target) throws OmeaException {
			// Always throws, which matches isReadonly returning true.
			throw new OmeaException("Cannot change read only slot: " + slot);
		}

		public OmeaPool getPool() {return PairPool.this;}
		public String getSlot() {return slot;}
		public boolean isReadonly() {return true;}
	}

	public Comparator getDefaultComparator() {
		return getSortByLeftComparator();
	}

	/**
	 * Created on first request and then reused; being transient, it is rebuilt lazily after
	 * deserialization.
	 */
	private transient Comparator sortByLeft = null;
	public Comparator getSortByLeftComparator() {
		if( sortByLeft == null ) {
			sortByLeft = new SortByLeftComparator();
		}

		return sortByLeft;
	}

	private transient Comparator sortByRight = null;
	public Comparator getSortByRightComparator() {
		if( sortByRight == null ) {
			sortByRight = new SortByRightComparator();
		}

		return sortByRight;
	}

	/**
	 * Example: for (a1,b2) and (a1,b1) the left halves compare as 0, so the right pool's
	 * comparator decides and (a1,b1) comes first if b1 sorts before b2.
	 */
	private class SortByLeftComparator
			implements Comparator{

		public int compare(Object o1, Object o2) {
			// The untyped overload casts both arguments and delegates to the typed one; a non-Id
			// argument throws ClassCastException.
			return compare((Id)o1, (Id)o2);
		}

		public int compare(Id id1, Id id2) {
			int result;

			result = leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
			if( result != 0 ) return result;

			return rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
		}
	}

	private class SortByRightComparator
			implements Comparator{

		public int compare(Object o1, Object o2) {
			return compare((Id)o1, (Id)o2);
		}

		public int compare(Id id1, Id id2) {
			int result;

			result = rightPool.getDefaultComparator().compare(id1.getRight(), id2.getRight());
			if( result != 0 ) return result;

			return leftPool.getDefaultComparator().compare(id1.getLeft(), id2.getLeft());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.defaultReadObject();

		// id is the inherited pool id; the lookup must return a PairPool, or the cast fails.
		PairPool pool = (PairPool)getMetaData().getPool(id);

		leftSlot = pool.leftSlot;
		rightSlot = pool.rightSlot;

		leftPool = pool.leftPool;
		rightPool = pool.rightPool;
	}

	/**
	 * Identity of one pair object: the owning pool plus the left and right component ids.
	 */
	public static class Id
			extends AbstractPool.AbstractObjectId {

		static final long serialVersionUID = -4545435417813847090L;

		private final OmeaObjectId left;
		private final OmeaObjectId right;

		public PairPool getPairPool() { return (PairPool)pool; }

		public OmeaPool getLeftPool() { return left.getPool(); }
		public OmeaPool getRightPool() { return right.getPool(); }

		public OmeaObjectId getLeft() { return left; }
		public OmeaObjectId getRight() { return right; }

		public Id(PairPool pool, OmeaObjectId left, OmeaObjectId right) {
			super(pool);
			this.right = right;
			this.left = left;
		}

		/**
		 * Adds the three hashes, which stays consistent with equals; (x,y) and (y,x) share a hash
		 * but are unequal because equals compares the halves by position.
		 */
		public int hashCode() {
			return pool.hashCode() + left.hashCode() + right.hashCode();
		}

		public boolean equals(Object obj) {
			if( !(obj instanceof Id) ) return false;

			Id _obj = (Id)obj;

			if( !pool.equals(_obj.getPool()) ) return false;

			return left.equals(_obj.left) && right.equals(_obj.right);
		}
	}
}

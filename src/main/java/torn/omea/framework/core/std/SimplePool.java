/*
 * Defines a pool whose object ids each wrap a single key, which getObjectId asserts to be an
 * instance of the declared key class. getObjectId interns ids through a weak cache from key to a
 * weak reference to its Id, so a key yields the same Id instance while that Id is still reachable.
 * Once the Id is no longer reachable it may be collected, and the next call creates a new one. The
 * pool is its own default comparator and orders ids by the natural order of their keys. The key
 * class and the cache are transient, and after deserialization they are shared with the pool
 * registered under the same id.
 */
package torn.omea.framework.core.std;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.meta.ContextMetaData;

public class SimplePool
		extends StandardPool
		implements Comparator {

	private static final long serialVersionUID = -3775104941991880908L;

	public Class<?> getKeyClass() {
		return keyClass;
	}

	private transient Map<Object, WeakReference<Id>> idCache = new WeakHashMap<Object, WeakReference<Id>>(); // key - object key, value - its cached Id
	private transient Class<?> keyClass;

	public final Id getObjectId(Object key) {
		assert keyClass.isInstance(key) : "not valid key " + key + " for pool " + id;

		Id id;

		// WeakHashMap is not thread-safe, so lookup and insert run under one lock; two concurrent
		// calls for the same key therefore get the same Id.
		synchronized(idCache) {
			WeakReference<Id> ref = idCache.get(key);
			// A missing entry and a cleared reference both yield null, and either case creates and
			// caches a new Id.
			id = ref == null ? null : ref.get();

			if (id == null) {
				id = new Id(this, key);
				idCache.put(key, new WeakReference<Id>(id));
			}
		}

		return id;
	}

	public SimplePool(ContextMetaData metadata,
					  String id,
					  Class<?> keyClass) {
		this(metadata, id, null, keyClass);
	}

	public SimplePool(ContextMetaData metadata,
					  String id,
					  OmeaObjectFactory customFactory,
					  Class<?> keyClass) {
		super(metadata, id, customFactory);

		this.keyClass = keyClass;
	}

	@Override
	public Comparator getDefaultComparator() {
		return this;
	}

	public int compare(Object o1, Object o2) {
		return compare((Id)o1, (Id)o2);
	}

	/**
	 * Keys must implement Comparable, otherwise a ClassCastException is thrown; for example,
	 * Integer keys 3 and 5 give a negative result.
	 */
	public static int compare(Id id1, Id id2) {
		return ((Comparable)id1.getKey()).compareTo(id2.getKey());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		SimplePool pool = (SimplePool)getMetaData().getPool(id);

		keyClass = pool.keyClass;
		// Sharing the cache instance means a deserialized copy hands out the same Id objects as
		// the registered pool.
		idCache = pool.idCache;
	}

	public static class Id
			extends AbstractPool.AbstractObjectId {

		private static final long serialVersionUID = 2223362857148097342L;

		private final Object key;
		public StandardPool getSimplePool() { return (StandardPool)pool; }
		public Object getKey() { return key; }

		public Id(StandardPool pool, Object key) {
			super(pool);
			this.key = key;
		}

		/**
		 * Mirrors equals: equal ids have equal pools and keys, so their sums match.
		 */
		public int hashCode() {
			return pool.hashCode() + key.hashCode();
		}

		public boolean equals(Object obj) {
			if( !(obj instanceof Id) ) return false;

			Id _obj = (Id)obj;

			if( !pool.equals(_obj.getPool()) ) return false;

			return key.equals(_obj.key);
		}
	}
}

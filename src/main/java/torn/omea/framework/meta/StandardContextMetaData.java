/*
 * Holds a context's pools keyed by pool id and builds new pools through factory methods, each
 * constructing the pool with this metadata as its owner and then storing it. Every instance adds
 * itself at construction to a static registry keyed by its id, guarded by synchronizing on that
 * map. Equality and hash code depend only on the id. On deserialization, readResolve replaces the
 * incoming copy with the instance registered under the same id, because the pool map is transient
 * and arrives empty.
 */
package torn.omea.framework.meta;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

import torn.omea.framework.core.OmeaObjectFactory;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

public class StandardContextMetaData implements ContextMetaData, Serializable
{
    static final long serialVersionUID = 2757979236569243727L;

    protected StandardContextMetaData(String id)
    {
        this.id = id;

        // Registration runs inside the constructor, so each id should be constructed once per JVM;
        // with assertions enabled a repeat fails the assertion, and without them it replaces the
        // earlier registry entry.
        registerMetaData(id);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        return o instanceof StandardContextMetaData &&
            id.equals(((StandardContextMetaData)o).id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    // -------------------------------------------------------------------------

    private final String id;

    // -------------------------------------------------------------------------

    private final transient HashMap pools = new HashMap();

    public Collection getPoolIds()
    {
        return pools.keySet();
    }

    /**
     * An unknown id throws a RuntimeException rather than returning null, so callers can rely on a
     * non-null result for ids listed by getPoolIds.
     */
    public OmeaPool getPool(String poolId)
    {
        if (!pools.containsKey(poolId))
            throw new RuntimeException("Unknown pool: " + poolId);

        return (OmeaPool)pools.get(poolId);
    }

    private void insertPool(OmeaPool pool)
    {
        // The key comes from the pool itself, so a second pool with an id already present replaces
        // the first in getPool and getPoolIds.
        pools.put(pool.getId(), pool);
    }

    // -------------------------------------------------------------------------

    public SimplePool createSimplePool(String name, Class key)
    {
        SimplePool pool = new SimplePool(this, name, key);
        insertPool(pool);
        return pool;
    }

    public SimplePool createSimplePool(String name, Class key, OmeaObjectFactory customFactory)
    {
        SimplePool pool = new SimplePool(this, name, customFactory, key);
        insertPool(pool);
        return pool;
    }

    public PairPool createPairPool(String name, OmeaPool left, OmeaPool right, String leftSlot, String rightSlot)
    {
        // The pool is stored before its references are added, so it is already reachable through
        // getPool when addInternalLeftReference and addInternalRightReference run.
        PairPool pool = new PairPool(this, name, left, right);
        insertPool(pool);

        pool.addInternalLeftReference(leftSlot);
        pool.addInternalRightReference(rightSlot);

        return pool;
    }

    // utils
    public SimplePool createDictionary(String name, Class key)
    {
        SimplePool pool = createSimplePool(name, key);
        pool.addAttribute("name", String.class);
        pool.addAttribute("value", String.class);
        return pool;
    }

    // -------------------------------------------------------------------------

    private static final HashMap metaDatas = new HashMap(1);

    /**
     * The assertion only runs when assertions are enabled; put always runs and overwrites any
     * entry already under this id.
     */
    private void registerMetaData(String id)
    {
        synchronized (metaDatas)
        {
            assert !metaDatas.containsKey(id);
            metaDatas.put(id, this);
        }
    }

    private static ContextMetaData getMetaData(String id)
    {
        synchronized (metaDatas)
        {
            return (ContextMetaData)metaDatas.get(id);
        }
    }

    // -------------------------------------------------------------------------

    // after deserialization, resolves to the instance registered under the same id
    protected Object readResolve()
    {
        // Returns null when no instance with this id has been constructed in the receiving JVM,
        // since the map lookup yields null for a missing key.
        return getMetaData(id);
    }
}

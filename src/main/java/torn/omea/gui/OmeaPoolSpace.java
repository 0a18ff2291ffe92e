/*
 * Object space whose members are the OmeaObjectId values contained in one pool. Equality and hash
 * code follow the pool, so two spaces over the same pool compare equal.
 */
package torn.omea.gui;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;

public final class OmeaPoolSpace implements ObjectSpace
{
    private final OmeaPool pool;

    public OmeaPoolSpace(OmeaPool pool)
    {
        this.pool = pool;
    }

    public OmeaPool getPool()
    {
        return pool;
    }

    public boolean isValid(Object id)
    {
        // The instanceof test rejects null and ids of other types before the pool is asked.
        return id instanceof OmeaObjectId && pool.contains((OmeaObjectId)id);
    }

    public Class commonClass()
    {
        return OmeaObjectId.class;
    }


    public boolean equals(Object o)
    {
        return o instanceof OmeaPoolSpace && pool.equals(((OmeaPoolSpace)o).pool);
    }

    public int hashCode()
    {
        return pool.hashCode();
    }

}

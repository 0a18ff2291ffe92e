/*
 * Read-only access to a context's pools, by id or as the set of all ids.
 */
package torn.omea.framework.meta;

import java.util.Collection;

import torn.omea.framework.core.OmeaPool;

public interface ContextMetaData
{
    public Collection getPoolIds();
    public OmeaPool getPool(String poolId);
}

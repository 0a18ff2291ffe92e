/*
 * Matches objects whose id is in a fixed collection. All four fits variants ignore the context and
 * tracer and test membership with contains.
 */
package torn.omea.framework.queries;

import java.io.Serializable;
import java.util.Collection;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class ObjectIdentities implements Query, Serializable {

    static final long serialVersionUID = 8680181779828805531L;

    /**
     * Stored as given, without a copy. Its elements are cast to OmeaObjectId in getPool.
     */
    private final Collection ids;

    public Collection getIds() {
        return ids;
    }

    public ObjectIdentities(Collection ids) {
        this.ids = ids;
        // Non-empty is required because getPool reads the first element. The check runs only when
        // assertions are enabled.
        assert !ids.isEmpty();
    }

    public OmeaPool getPool() {
        // The pool is taken from the first id only, so the ids are expected to share one pool.
        return ((OmeaObjectId) ids.iterator().next()).getPool();
    }

    public boolean fits(OmeaContext context, OmeaObjectId id) {
        // Matching depends on the collection's contains, which normally uses equals on the ids.
        return ids.contains(id);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id) {
        return ids.contains(id);
    }

    public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
        return ids.contains(id);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
        return ids.contains(id);
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

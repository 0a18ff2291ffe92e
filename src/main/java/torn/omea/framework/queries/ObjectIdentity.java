/*
 * Matches exactly one object. The id given at construction is compared with equals against each
 * candidate, ignoring the context and tracer, and it also supplies the pool.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class ObjectIdentity implements Query, Serializable {

    static final long serialVersionUID = -3056664246149563241L;

    private final OmeaObjectId id;

    public OmeaObjectId getId() {
        return id;
    }

    public ObjectIdentity(OmeaObjectId object) {
        // A null id is rejected here so that getPool and the equals calls below never dereference
        // null.
        if (object == null) throw new NullPointerException();
        this.id = object;
    }

    public OmeaPool getPool() {
        return id.getPool();
    }

    public boolean fits(OmeaContext context, OmeaObjectId id) {
        // equals is called on the stored id, not on the argument, so a null candidate is passed to
        // equals rather than dereferenced here.
        return this.id.equals(id);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id) {
        return this.id.equals(id);
    }

    public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
        return this.id.equals(id);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) {
        // All four variants give the same answer, because no object data is read and no access is
        // traced.
        return this.id.equals(id);
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

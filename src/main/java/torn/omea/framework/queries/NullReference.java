/*
 * Matches objects whose reference path resolves to null. Each fits variant resolves the path for
 * the candidate id, through getResult or getCachedResult and with or without a tracer, and
 * compares the result with null. The pool is the pool the path starts from.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class NullReference implements Query, Serializable {

    /**
     * The reference that is followed from each candidate object. Its pool is also this query's
     * pool.
     */
    private final Reference path;

    public Reference getPath() {
        return path;
    }

    public NullReference(Reference path) {
        this.path = path;
    }

    public OmeaPool getPool() {
        return path.getPool();
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException {
        try {
            return path.getCachedResult(context, id) == null;
        }
        catch (OmeaObjectDoesNotExistException e) {
            return false;
        }
    }

    public boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException {
        // The non-cached variant has no catch, so any OmeaException raised while resolving the
        // path reaches the caller instead of giving false.
        return path.getResult(context, id) == null;
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        try {
            return path.getCachedResult(context, id, tracer) == null;
        }
        catch (OmeaObjectDoesNotExistException e) {
            // Like the untraced cached variant, a missing object yields false here rather than an
            // exception.
            return false;
        }
    }

    public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        return path.getResult(context, id, tracer) == null;
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

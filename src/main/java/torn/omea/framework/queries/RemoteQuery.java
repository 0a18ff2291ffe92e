/*
 * Follows a reference from the candidate object and applies a second query to the object it leads
 * to. Each fits variant resolves the path, casts the result to an id and asks the remote query
 * with the same context and, where given, the same tracer. The path must lead into the remote
 * query's pool, while this query's pool is where the path starts.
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

public class RemoteQuery implements Query, Serializable {

    static final long serialVersionUID = 7489663659063059329L;

    /**
     * The reference followed from the candidate. getPool reports its starting pool.
     */
    private final Reference path;
    /**
     * Evaluated on the referenced object, never on the candidate itself.
     */
    private final Query remote;

    public Reference getPath() {
        return path;
    }

    public Query getRemote() {
        return remote;
    }

    public RemoteQuery(Reference path, Query remote) {
        this.path = path;
        this.remote = remote;
        // Checked only when assertions are enabled. It ensures that the ids produced by the path
        // belong to the pool the remote query evaluates.
        assert path.getResultPool().equals(remote.getPool());
    }

    public OmeaPool getPool() {
        return path.getPool();
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException {
        try {
            // First resolves the reference from the cache, then runs the remote query's cached
            // check on the resulting id.
            return remote.fitsCached(context, (OmeaObjectId) path.getCachedResult(context, id));
        }
        catch (OmeaObjectDoesNotExistException e) {
            // An OmeaObjectDoesNotExistException raised while resolving the path or in the remote
            // check counts as a mismatch. OmeaObjectUnavailableException still propagates.
            return false;
        }
    }

    public boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException {
        // The non-cached variant has no catch, so an OmeaException from either the path or the
        // remote query reaches the caller.
        return remote.fits(context, (OmeaObjectId) path.getResult(context, id));
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        try {
            // The same tracer is handed to both the path and the remote query, so both steps
            // report to one tracer.
            return remote.fitsCached(context, (OmeaObjectId) path.getCachedResult(context, id, tracer), tracer);
        }
        catch (OmeaObjectDoesNotExistException e) {
            return false;
        }
    }

    public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        return remote.fits(context, (OmeaObjectId) path.getResult(context, id, tracer), tracer);
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

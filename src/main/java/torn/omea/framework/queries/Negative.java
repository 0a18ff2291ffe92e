/*
 * Inverts another query: each of the four fits variants passes its arguments unchanged to the
 * wrapped query and returns the opposite result, and the pool is the wrapped query's pool.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class Negative implements Query, Serializable {

    static final long serialVersionUID = 8459041607154224872L;

    /**
     * The wrapped query that every method delegates to. The constructor does not check it, so it
     * must be non-null before any method is called.
     */
    private final Query a;

    public Query getA() {
        return a;
    }

    public Negative(Query query) {
        this.a = query;
    }

    public boolean fits(OmeaContext context, OmeaObjectId id) throws OmeaException {
        // Exceptions from the wrapped query pass through unchanged. Only a normal answer is
        // inverted, so false becomes true.
        return !a.fits(context, id);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id) throws OmeaObjectUnavailableException {
        // The cached and traced variants invert in the same way, so this query's answer is always
        // the opposite of the wrapped query's answer for the same call.
        return !a.fitsCached(context, id);
    }

    public boolean fits(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaException {
        return !a.fits(context, id, tracer);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId id, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return !a.fitsCached(context, id, tracer);
    }

    public OmeaPool getPool() {
        return a.getPool();
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }

}

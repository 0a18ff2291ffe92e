/*
 * Base for display-only functions built on an id-valued source function. It implements
 * OmeaFunctionModel, but only the three-argument getCachedResult, left to subclasses, produces
 * values. The other getResult and getCachedResult variants throw RuntimeException naming the
 * concrete class, and updateResult throws OmeaException. The pool comes from the source, and the
 * result class is whatever the subclass passes in.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;

public abstract class OmeaUIFunction implements OmeaFunctionModel {
    /**
     * Id function whose results are the starting points for subclasses' computations.
     */
    protected final OmeaIdFunction source;
    private final Class resultClass;

    public OmeaIdFunction getNestedExpression() {
        return source;
    }

    public OmeaUIFunction(OmeaIdFunction exp, Class resultClass) {
        this.source = exp;
        this.resultClass = resultClass;
        // Runs only with assertions enabled. It checks that the source's result class is
        // OmeaObjectId or a supertype of it.
        assert exp.getResultClass().isAssignableFrom(OmeaObjectId.class);
    }

    public abstract Object getCachedResult(OmeaContext context, OmeaObjectId source,
                                           AccessionTracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException;

    /**
     * Always false; updateResult below throws a checked OmeaException, while the unsupported reads
     * throw RuntimeException.
     */
    public boolean canBeUpdated() {
        return false;
    }

    public Class getResultClass() {
        return resultClass;
    }

    public Object getResult(OmeaContext context, OmeaObjectId accessionObject)
            throws OmeaException {
        throw new RuntimeException("This is UI function: " + getClass().getName());
    }

    public Object getResult(OmeaContext context, OmeaObjectId accessionObject,
                            AccessionTracer tracer) throws OmeaException {
        throw new RuntimeException("This is UI function: " + getClass().getName());
    }

    public Object getCachedResult(OmeaContext context, OmeaObjectId accessionObject) throws
                                                                                     OmeaObjectUnavailableException {
        throw new RuntimeException("This is UI function: " + getClass().getName());
    }

    public void updateResult(OmeaContext context, OmeaObjectId source, Object newValue) throws
                                                                                        OmeaException {
        throw new OmeaException("Following operation is not supported");
    }

    public OmeaPool getPool() {
        return source.getPool();
    }

    /**
     * A PathFunction over source s prints as "PathFunction(" followed by s's string form and ")".
     */
    public String toString() {
        return getClass().getSimpleName() + '(' + source + ')';
    }
}

/*
 * Walks a chain of objects and folds a value from each into an aggregator supplied by subclasses.
 * The walk starts from the source function's result, reads valueGetter on each object, then
 * follows recursiveReference to the next one. The hooks are called in the order createAgregator,
 * agregateObject once per object, then freeAgregator, whose return is the result.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;

public abstract class RecursiveFunction extends OmeaUIFunction {
    private final OmeaIdFunction recursiveReference;
    private final OmeaFunctionModel valueGetter;

    public RecursiveFunction(OmeaIdFunction source, OmeaIdFunction recursiveReference,
                             OmeaFunctionModel valueGetter) {
        super(source, valueGetter.getResultClass());
        this.recursiveReference = recursiveReference;
        this.valueGetter = valueGetter;
    }

    public Object getCachedResult(OmeaContext context, OmeaObjectId id, AccessionTracer tracer)
            throws OmeaObjectUnavailableException, OmeaObjectDoesNotExistException {
        // The parameter is replaced by the first object of the chain. If this is null, the loop is
        // skipped and the result is freeAgregator of a fresh aggregator.
        id = (OmeaObjectId) source.getCachedResult(context, id, tracer);
        Object aggregator = createAgregator();
        // The loop stops only when recursiveReference yields null, so the chain must end for the
        // call to return.
        while (id != null) {
            OmeaObject object = context.getCached(id, true);
            // A non-permanent object anywhere in the chain makes the whole result null, discarding
            // what was aggregated so far.
            if (!object.isPermanent()) return null;
            // Each visited object is reported to the tracer. Unavailable or missing objects at any
            // step propagate as the declared exceptions.
            tracer.objectAccessed(id);
            aggregator = agregateObject(aggregator, valueGetter.getCachedResult(context, id, tracer));
            id = (OmeaObjectId) recursiveReference.getCachedResult(context, id, tracer);
        }
        return freeAgregator(aggregator);
    }

    protected abstract Object createAgregator();

    protected abstract Object agregateObject(Object aggregator, Object value);

    protected abstract Object freeAgregator(Object aggregator);

}

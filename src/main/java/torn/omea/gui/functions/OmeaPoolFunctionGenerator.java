/*
 * Adapts Omea framework functions into read-only ObjectFunctionModel instances for the GUI. Every
 * wrapper from convert shares this generator's context and its one OmeaTracingSupport. getResult
 * asks the framework function for a cached result, passing the tracer for that object. When an
 * object is unavailable, the wrapper asks the tracer to fetch it and reports UNAVAILABLE. Change
 * listeners on any wrapper are registered with that shared tracer. The two wrapper classes differ
 * only in how they cast the result.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaTracingSupport;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class OmeaPoolFunctionGenerator {
    private final OmeaContext context;
    private final OmeaTracingSupport tracer;

    public OmeaPoolFunctionGenerator(OmeaPool pool, OmeaContext context) {
        this.context = context;
        // The tracer is tied to the pool given here, while each wrapper takes its parameter space
        // from its own function's pool.
        tracer = new OmeaTracingSupport(Spaces.omeaPool(pool), context);
    }

    public ObjectFunctionModel<OmeaObjectId, Object> convert(OmeaFunctionModel function) {
        return new OmeaFunctionWrapper<Object>(function);
    }

    /**
     * clazz only fixes V at compile time and is not read. The cast in getResult is unchecked, so a
     * wrong type shows up as a ClassCastException where the caller uses the value.
     */
    public <V> ObjectFunctionModel<OmeaObjectId, V> convert(OmeaFunctionModel function, Class<V> clazz) {
        return new OmeaFunctionWrapper<V>(function);
    }

    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> convert(OmeaIdFunction function) {
        return new OmeaIdFunctionWrapper(function);
    }

    /**
     * Wrapper for functions whose results are object ids; each result is cast to OmeaObjectId.
     */
    private class OmeaIdFunctionWrapper extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId, OmeaObjectId> {
        private final OmeaIdFunction function;
        private final ObjectSpace parameterSpace;

        public OmeaIdFunctionWrapper(OmeaIdFunction function) {
            this.function = function;
            parameterSpace = Spaces.omeaPool(function.getPool());
        }

        public ObjectSpace getParameterSpace() {
            return parameterSpace;
        }

        public boolean isEditable() {
            return false;
        }

        public OmeaObjectId getResult(OmeaObjectId object) throws ResultUnavailableException {

            try {
                // Only cached data is consulted; a missing object is signalled by
                // OmeaObjectUnavailableException rather than being loaded here.
                return (OmeaObjectId) function.getCachedResult(context, object, tracer.getTracer(object));
            }
            catch (OmeaObjectUnavailableException e) {
                // The object to fetch comes from the exception and may differ from the requested
                // one. It is fetched on behalf of the requested object, and this wrapper is passed
                // along. The original exception is kept as the cause.
                tracer.fetchObject(object,e.getObjectId(), this);
                throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,e);
            }
            catch (OmeaObjectDoesNotExistException e) {
                // A nonexistent object triggers no fetch and carries no cause.
                throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
            }
        }

        /**
         * Does nothing, matching isEditable returning false; written values are discarded.
         */
        public void updateResult(OmeaObjectId object, Object value) {
        }

        public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
            tracer.addObjectChangesListener(l);
        }

        public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
            tracer.removeObjectChangesListener(l);
        }
    }

    /**
     * Generic wrapper; V is applied by an unchecked cast of whatever the framework function
     * returns.
     */
    private class OmeaFunctionWrapper<V> extends ObjectTransferSupport implements ObjectFunctionModel<OmeaObjectId,V> {
        private final OmeaFunctionModel function;
        private final ObjectSpace parameterSpace;

        public OmeaFunctionWrapper(OmeaFunctionModel function) {
            this.function = function;
            parameterSpace = Spaces.omeaPool(function.getPool());
        }

        public ObjectSpace getParameterSpace() {
            return parameterSpace;
        }

        public boolean isEditable() {
            return false;
        }

        public V getResult(OmeaObjectId object) throws ResultUnavailableException {

            try {
                return (V) function.getCachedResult(context, object, tracer.getTracer(object));
            }
            catch (OmeaObjectUnavailableException e) {
                // Same handling as the id wrapper: fetch the object named by the exception, then
                // report UNAVAILABLE with the exception as cause.
                tracer.fetchObject(object,e.getObjectId(), this);
                throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,e);
            }
            catch (OmeaObjectDoesNotExistException e) {
                throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
            }
        }

        /**
         * Does nothing, matching isEditable returning false.
         */
        public void updateResult(OmeaObjectId object, Object value) {
        }

        public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
            tracer.addObjectChangesListener(l);
        }

        public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
            tracer.removeObjectChangesListener(l);
        }
    }
}

/*
 * Builds read-only ObjectFunctionModel views over Omea functions evaluated for the objects of one
 * object set. A single OmeaFunctionSupport, made from that set and the context, supplies parameter
 * space, per-object tracers, fetch requests and change listeners to every model this converter
 * returns. A single ObjectTransferSupport, linked to that support, answers every model's transfer
 * state and transfer listener calls. key, attribute and reference build framework functions on the
 * pool of that space, then hand them to the matching convert.
 */
package torn.omea.gui.functions;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.OmeaIdFunction;
import torn.omea.framework.models.OmeaFunctionSupport;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class OmeaToObjectFunctionConverter {
    private final OmeaContext context;
    private final OmeaFunctionSupport traceSupport;
    /**
     * Shared by all returned models; their transfer methods forward here instead of each model
     * extending ObjectTransferSupport.
     */
    private final ObjectTransferSupport transferSupport;

    public OmeaToObjectFunctionConverter(OmeaObjectSetModel holdObjects, OmeaContext context) {
        this.context = context;
        traceSupport = new OmeaFunctionSupport(holdObjects, context);
        transferSupport = new ObjectTransferSupport();
        // Linked once, before any model is created, so every model returned later reads the same
        // linked transfer support.
        transferSupport.useAnotherTransfers(traceSupport);
    }

    public <C> ObjectFunctionModel<OmeaObjectId, C> key(Class<C> clazz) {
        // Casts the support's space to OmeaPoolSpace to reach its pool; any other space type fails
        // here with ClassCastException.
        return convert(OmeaFunctions.key(((OmeaPoolSpace) traceSupport.getSpace()).getPool()), clazz);
    }

    /**
     * The attribute is looked up by name on the same pool; clazz only types the result.
     */
    public <C> ObjectFunctionModel<OmeaObjectId, C> attribute(String attribute, Class<C> clazz) {
        return convert(OmeaFunctions.attribute(((OmeaPoolSpace) traceSupport.getSpace()).getPool(), attribute), clazz);
    }

    /**
     * A reference yields object ids, so the id-function overload is used and no class argument is
     * needed.
     */
    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> reference(String reference) {
        return convert(OmeaFunctions.reference(((OmeaPoolSpace) traceSupport.getSpace()).getPool(), reference));
    }

    /**
     * The result class only fixes O at compile time; getResult casts without checking.
     */
    public <O> ObjectFunctionModel<OmeaObjectId, O> convert(final OmeaFunctionModel function, Class<O> result) {
        // The anonymous model keeps no state of its own beyond the captured function; everything
        // else comes from the converter's fields.
        return new ObjectFunctionModel<OmeaObjectId, O>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }

            public boolean isEditable() {
                return false;
            }

            public O getResult(OmeaObjectId object) throws ResultUnavailableException {
                try {
                    // Only cached data is read, and the tracer is obtained per object from the
                    // shared support.
                    return (O) function.getCachedResult(context, object, traceSupport.getTracer(object));
                }
                catch (OmeaObjectUnavailableException e) {
                    // Asks the shared support to fetch the object named by the exception, which
                    // may not be the requested one. It then reports UNAVAILABLE, keeping the
                    // original exception as cause.
                    traceSupport.fetchObject(object,e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,e);
                }
                catch (OmeaObjectDoesNotExistException e) {
                    // A nonexistent object is reported without a fetch or a cause.
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }

            // Does nothing, matching isEditable returning false.
            public void updateResult(OmeaObjectId object, Object value) {
            }

            // The state comes from the converter's shared transfer support, so it is the same
            // object for every model this converter produced.
            public ObjectTransferState getObjectTransferState() {
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener(ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }

            public void removeObjectTransferListener(ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }

            // Listeners are held by the shared support, not by this model, so removing one must go
            // through a model of the same converter.
            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.addObjectChangesListener(l);
            }

            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }

    /**
     * Same as the generic convert, but results are cast to OmeaObjectId for functions that yield
     * ids.
     */
    public ObjectFunctionModel<OmeaObjectId, OmeaObjectId> convert(final OmeaIdFunction function) {
        return new ObjectFunctionModel<OmeaObjectId, OmeaObjectId>() {
            public ObjectSpace getParameterSpace() {
                return traceSupport.getSpace();
            }

            public boolean isEditable() {
                return false;
            }

            public OmeaObjectId getResult(OmeaObjectId object) throws ResultUnavailableException {
                try {
                    return (OmeaObjectId) function.getCachedResult(context, object, traceSupport.getTracer(object));
                }
                catch (OmeaObjectUnavailableException e) {
                    // Fetch the object named by the exception through the shared support, then
                    // report UNAVAILABLE with the cause.
                    traceSupport.fetchObject(object,e.getObjectId());
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.UNAVAILABLE,e);
                }
                catch (OmeaObjectDoesNotExistException e) {
                    throw new ResultUnavailableException(ResultUnavailableException.Variant.NOT_EXIST);
                }
            }

            // Does nothing, matching isEditable returning false.
            public void updateResult(OmeaObjectId object, Object value) {
            }

            public ObjectTransferState getObjectTransferState() {
                return transferSupport.getObjectTransferState();
            }

            public void addObjectTransferListener(ObjectTransferListener l) {
                transferSupport.addObjectTransferListener(l);
            }

            public void removeObjectTransferListener(ObjectTransferListener l) {
                transferSupport.removeObjectTransferListener(l);
            }

            public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.addObjectChangesListener(l);
            }

            public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
                traceSupport.removeObjectChangesListener(l);
            }
        };
    }

}

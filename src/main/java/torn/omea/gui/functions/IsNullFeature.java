/*
 * Derives a read-only boolean function from another object function, giving true when the wrapped
 * function's result for an object is null. The wrapped function's change events are fed into this
 * class's own ObjectChangesSupport, which is built over the same parameter space, and listeners
 * registered here are added to that support. Transfer support is linked to the wrapped function
 * through useAnotherTransfers.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class IsNullFeature<O> extends ObjectTransferSupport implements ObjectFunctionModel<O, Boolean> {
    private final ObjectChangesSupport<O> changesSupport;
    private final ObjectFunctionModel<O, ?> function;

    public IsNullFeature(ObjectFunctionModel<O, ?> function) {
        this.function = function;
        // The support is created over the wrapped function's parameter space and then registered
        // as its listener, so its events come from the wrapped function.
        changesSupport = new ObjectChangesSupport<O>(function.getParameterSpace());
        this.function.addObjectChangesListener(changesSupport);
        useAnotherTransfers(this.function);
    }

    public ObjectSpace getParameterSpace() {
        return function.getParameterSpace();
    }

    public Boolean getResult(O object) throws ResultUnavailableException {
        // A ResultUnavailableException from the wrapped function propagates as is, so an
        // unavailable value is never reported as false.
        return function.getResult(object) == null;
    }

    public boolean isEditable() {
        return false;
    }

    public void updateResult(O object, Object value) {
        // Always throws; isEditable returns false, so callers should check it first.
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        changesSupport.removeObjectChangesListener(l);
    }

}

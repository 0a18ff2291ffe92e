/*
 * Provides a read-only base for function models whose results are computed by subclasses in
 * getResult from objects of a fixed parameter space. Editing is reported as unavailable, and
 * change listeners are never stored.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public abstract class StaticFunction<O, V> extends ObjectTransferSupport implements ObjectFunctionModel<O, V> {
    private final ObjectSpace parameterSpace;

    protected StaticFunction(ObjectSpace parameterSpace) {
        this.parameterSpace = parameterSpace;
    }

    public abstract V getResult(O object) throws ResultUnavailableException;

    public ObjectSpace getParameterSpace() {
        return parameterSpace;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Silently ignores the value instead of throwing, so callers that skip the isEditable check
     * see no error.
     */
    public void updateResult(O object, Object value) {
    }

    /**
     * The listener is dropped, so no change events ever reach it from this class.
     */
    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
    }

}

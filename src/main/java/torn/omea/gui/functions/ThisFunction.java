/*
 * Models the identity function: each object of the given space maps to itself, for places that
 * need an ObjectFunctionModel whose value is the object. It is read-only and stores no listeners.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class ThisFunction<K> extends ObjectTransferSupport implements ObjectFunctionModel<K, K> {
    private final ObjectSpace space;

    public ThisFunction(ObjectSpace space) {
        this.space = space;
    }

    public ObjectSpace getParameterSpace() {
        return space;
    }

    public K getResult(K object) throws ResultUnavailableException {
        return object;
    }

    public boolean isEditable() {
        return false;
    }

    /**
     * Unlike StaticFunction, which ignores updates, this throws on every call, so callers must
     * honour isEditable returning false.
     */
    public void updateResult(K object, Object value) {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) {
    }
}

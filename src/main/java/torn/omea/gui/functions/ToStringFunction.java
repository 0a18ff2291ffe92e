/*
 * Turns another function's results into strings, giving a read-only String view over the same
 * parameter space. The master's change events are fed into this class's own ObjectChangesSupport,
 * where listeners registered here are kept. Transfer support is linked to the master through
 * useAnotherTransfers.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class ToStringFunction<K> extends ObjectTransferSupport implements ObjectFunctionModel<K, String> {
    private final ObjectChangesSupport<K> changesSupport;
    /**
     * Typed with ? super K, but the constructor only accepts a function over exactly K.
     */
    private final ObjectFunctionModel<? super K, ?> master;

    public ToStringFunction(ObjectFunctionModel<K, ?> master) {
        this.master = master;
        changesSupport = new ObjectChangesSupport<K>(master.getParameterSpace());
        useAnotherTransfers(master);
        this.master.addObjectChangesListener(changesSupport);
    }

    public ObjectSpace getParameterSpace() {
        return master.getParameterSpace();
    }

    public String getResult(K object) throws ResultUnavailableException {
        final Object result = master.getResult(object);
        // A null result stays null rather than becoming "null". ResultUnavailableException from
        // the master propagates unchanged.
        return result != null ? result.toString() : null;
    }

    public boolean isEditable() {
        return false;
    }

    public void updateResult(K object, Object value) {
        // Always throws; isEditable returns false, so callers should check it first.
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) {
        changesSupport.removeObjectChangesListener(l);
    }
}

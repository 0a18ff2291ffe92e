/*
 * Constant function that returns the same value for every object, with anything as its parameter
 * space. Its result never changes, so listeners are accepted and discarded, and the transfer state
 * is always READY.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.Spaces;

public class FixedFunction<O, V> implements ObjectFunctionModel<O, V>
{
    private final V value;

    public FixedFunction(V value)
    {
        this.value = value;
    }

    public ObjectSpace getParameterSpace()
    {
        return Spaces.anything;
    }

    public V getResult(Object object)
    {
        // The value may be null, as built by Functions.fixedNull.
        return value;
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(Object object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Nothing is kept, because no change would ever be reported.
     */
    public void addObjectChangesListener(ObjectChangesListener<? super O> l)
    {}

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
    {}

    public void addObjectTransferListener(ObjectTransferListener l)
    {}

    public void removeObjectTransferListener(ObjectTransferListener l)
    {}

    public ObjectTransferState getObjectTransferState()
    {
        return ObjectTransferState.READY;
    }

}

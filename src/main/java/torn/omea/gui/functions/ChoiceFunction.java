/*
 * Chooses, per object, between two functions based on a boolean condition function. The parameter
 * space is the condition's. Changes from all three inputs feed one ObjectChangesSupport, and their
 * transfers are merged into this function's transfer state. A change in a branch is therefore
 * reported even for objects for which that branch is not chosen.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

public class ChoiceFunction<K, V> extends ObjectTransferSupport implements ObjectFunctionModel<K, V>
{
    private final ObjectChangesSupport<K> changesSupport;

    private final ObjectFunctionModel<K, Boolean> condition;
    private final ObjectFunctionModel<? super K, V> ifTrue, ifFalse;

    public ChoiceFunction(ObjectFunctionModel<K, Boolean> condition, ObjectFunctionModel<? super K, V> ifTrue, ObjectFunctionModel<? super K, V> ifFalse)
    {
        this.condition = condition;
        this.ifTrue = ifTrue;
        this.ifFalse = ifFalse;

        // The support must exist before the listener registrations below, because it is the
        // listener they register.
        changesSupport = new ObjectChangesSupport<K>(condition.getParameterSpace());
        useAnotherTransfers(condition);
        useAnotherTransfers(ifTrue);
        useAnotherTransfers(ifFalse);

        // The support itself listens to the inputs and re-broadcasts their changes to this
        // function's listeners.
        condition.addObjectChangesListener(changesSupport);
        ifTrue.addObjectChangesListener(changesSupport);
        ifFalse.addObjectChangesListener(changesSupport);
    }

    public ObjectSpace getParameterSpace()
    {
        return condition.getParameterSpace();
    }

    public V getResult(K object) throws ResultUnavailableException
    {
        // Only Boolean.TRUE selects ifTrue; FALSE or a null condition result selects ifFalse. Only
        // the chosen branch is evaluated, so the other branch cannot throw.
        return Boolean.TRUE.equals(condition.getResult(object)) ? ifTrue.getResult(object) : ifFalse.getResult(object);
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(K object, Object value)
    {
        throw new RuntimeException("Operation not supported");
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}

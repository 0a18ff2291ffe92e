/*
 * Base for read-only derived functions. It is itself a changes listener, so subclasses subscribe
 * it to their input functions, and whatever it hears is passed on to its own listeners. Its
 * parameter space defaults to anything and can be overridden.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.Spaces;

/**
 * Represents function which has infinite parameter space. ObjectChangesListener only accepts allObjectChanged, or any
 * object
 */
public abstract class DynamicFunction<K, V> extends ObjectTransferSupport implements ObjectFunctionModel<K, V>, ObjectChangesListener<Object> {
    /**
     * Created lazily rather than in the constructor. An overridden getParameterSpace would
     * otherwise run before the subclass constructor had set its fields; FormatFunction, for
     * example, would read a null master.
     */
    private ObjectChangesSupport<K> changesSupport;

    protected DynamicFunction() {
    }

    public boolean isEditable() {
        return false;
    }

    public ObjectSpace getParameterSpace() {
        return Spaces.anything;
    }

    public void updateResult(K object, Object value) {
        throw new RuntimeException("Operation not supported");
    }

    /**
     * Each listener method creates the support on first use, so whichever method is called first
     * triggers the getParameterSpace call.
     */
    public void allObjectsChanged() {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        changesSupport.allObjectsChanged();
    }

    public void objectChanged(Object object) {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        // Changes arrive as Object and are passed on without checking them against the parameter
        // space.
        changesSupport.objectChanged(object);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super K> l) {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super K> l) {
        if (changesSupport == null)
            changesSupport = new ObjectChangesSupport<K>(getParameterSpace());
        changesSupport.removeObjectChangesListener(l);
    }
}

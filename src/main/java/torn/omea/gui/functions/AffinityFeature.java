/*
 * Exposes membership in an ObjectSetModel as a read-only boolean function over the set's space.
 * The constructor subscribes to the set and takes over its transfer state. Each insertion or
 * removal is reported as a change of that one object's result. A content change is reported as a
 * change of all objects, through an ObjectChangesSupport built on the set's space.
 */
package torn.omea.gui.functions;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.sets.ObjectSetListener;
import torn.omea.gui.models.sets.ObjectSetModel;

/**
 * Returns whether object is contained in given set
 */
public class AffinityFeature<O> extends ObjectTransferSupport implements ObjectFunctionModel<O, Boolean>, ObjectSetListener<O>
{
    private final ObjectChangesSupport<O> changesSupport;
    private final ObjectSetModel<O> objects;

    public AffinityFeature(ObjectSetModel<O> objects)
    {
        this.objects = objects;
        objects.addObjectSetListener(this);
        changesSupport = new ObjectChangesSupport<O>(objects.getSpace());
        useAnotherTransfers(objects);
    }

    public ObjectSpace getParameterSpace()
    {
        return objects.getSpace();
    }

    public Boolean getResult(O object)
    {
        // The boolean from contains is boxed, so the result is TRUE or FALSE and never null.
        return objects.contains(object);
    }

    public boolean isEditable()
    {
        return false;
    }

    public void updateResult(O object, Object value)
    {
        // isEditable is false, so any call here throws.
        throw new RuntimeException("Operation not supported");
    }

    public void contentChanged()
    {
        changesSupport.allObjectsChanged();
    }

    /**
     * An insertion turns this object's result from false to true, and a removal turns it back.
     * Only that object is reported.
     */
    public void objectInserted(O object)
    {
        changesSupport.objectChanged(object);
    }

    public void objectRemoved(O object)
    {
        changesSupport.objectChanged(object);
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l)
    {
        changesSupport.removeObjectChangesListener(l);
    }
}

/*
 * Maintains the set of distinct values that a function model yields for the members of a source
 * set. Each value is reference-counted, so it stays in the set while any source member maps to it.
 * Per-member events from the source set or the function go through checkObject, and bulk changes
 * go through refreshLocal. sourceToTarget remembers each member's current value so that its count
 * can be released later. Resetting and lazy loading are passed on to the source.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.util.Int;

public class AccessedSetModel<K,V> extends AbstractObjectSetModel<V> implements ObjectSetListener<K>, ObjectChangesListener<K>
{
    private final ObjectSetModel<K>        source;
    private final ObjectFunctionModel<K,V> feature;

    public AccessedSetModel(ObjectSetModel<K> source, ObjectFunctionModel<K,V> feature, ObjectSpace space)
    {
        super(space);
        this.source = source;
        this.feature = feature;
        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);
        useAnotherTransfers(source);
        useAnotherTransfers(feature);
        // Builds the initial content only after both listeners are attached.
        refreshLocal();
    }

    private final HashMap<K, V>   sourceToTarget = new HashMap<K, V>();
    /**
     * Holds how many source members currently map to each value; a value is a member of the set
     * exactly while its count is positive.
     */
    private final HashMap<V, Int> targetToCount  = new HashMap<V, Int>();

    protected Set<V> createObjects() {
        return targetToCount.keySet();
    }

    public void resetAll() {
        source.resetAll();
    }

    public void startLazyLoading() {
        source.startLazyLoading();
    }

    private void refreshLocal()
    {
        sourceToTarget.clear();
        targetToCount.clear();
        // Content-changed fires on the emptied set, then each value gets an insert event as it is
        // re-added.
        fireContentChanged();
        for (K k : source.getObjects())
            checkObject(k, true);
    }

    /**
     * A non-null result moves id's count to the new value; a null result,
     * ResultUnavailableException or shouldBe false only releases id's old value.
     */
    private void checkObject(K id, boolean shouldBe)
    {
        V target = sourceToTarget.get(id);
        if (shouldBe) {
            try {
                V newTarget = feature.getResult(id);
                if (newTarget != null) {
                    // An unchanged value leaves the counts alone and fires nothing.
                    if (target != null && newTarget.equals(target))
                        return;
                    // The old value is released first, so a member switching from a to b removes a
                    // if its count falls to zero. Two members on a give count 2, and one leaving
                    // fires no removal.
                    hide(target, id);
                    sourceToTarget.put(id, newTarget);
                    Int counter = targetToCount.get(newTarget);
                    if (counter == null) {
                        targetToCount.put(newTarget, new Int(1));
                        fireObjectInserted(newTarget);
                    }
                    else {
                        counter.value++;
                    }
                    return;
                }
            }
            catch (ResultUnavailableException e) {
            }
        }
        hide(target, id);
    }

    private void hide(V target, K id) {
        if (target == null)
            return;
        sourceToTarget.remove(id);
        if (--targetToCount.get(target).value == 0) {
            targetToCount.remove(target);
            fireObjectRemoved(target);
        }
    }

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted(K object) {
        checkObject(object, true);
    }

    public void objectRemoved(K object) {
        checkObject(object, false); 
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void objectChanged(K object) {
        // A changed member counts again only if the source still contains it.
        checkObject(object, source.contains(object));
    }
}

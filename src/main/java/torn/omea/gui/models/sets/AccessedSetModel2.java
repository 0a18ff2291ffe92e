/*
 * A set model of the targets reached by applying a path function to each object of a source set.
 * Each source object maps to at most one target, and each target keeps a count of the source
 * objects pointing to it. A target enters the set with its first source and leaves with its last.
 * Source set events and the function's change events meet in checkObject, which updates both maps
 * and fires insert or remove events; bulk events rebuild everything through refreshLocal.
 */
package torn.omea.gui.models.sets;

import java.util.HashMap;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.functions.Reference;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.models.OmeaToFunctionBridge;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.utils.DebugUtils;
import torn.util.Int;

public class AccessedSetModel2 extends OmeaObjectSetModel implements ObjectSetListener<OmeaObjectId>, ObjectChangesListener<OmeaObjectId>
{
    private final OmeaObjectSetModel source;
    private final OmeaToFunctionBridge feature;
    /**
     * Guards startLazyLoading so the source is asked to load only once, until resetAll clears the
     * flag.
     */
    private boolean loaded = false;

    public AccessedSetModel2(OmeaObjectSetModel source, String path) {
        this(source, OmeaFunctions.path(source.getPool(), path));
    }

    public AccessedSetModel2(OmeaObjectSetModel source, Reference path) {
        super(source.getContext(), path.getResultPool());
        this.source = source;
        this.feature = new OmeaToFunctionBridge(source, source.getContext(), path);
        source.addObjectSetListener(this);
        feature.addObjectChangesListener(this);
        useAnotherTransfers(source);
        useAnotherTransfers(feature);
        // Initial fill from whatever the source holds now.
        refreshLocal();
    }

    /**
     * sourceToTarget holds the current target of each source object whose path gave a result.
     * targetToCount holds how many source objects map to each target, and its key set is the
     * visible set.
     */
    private final HashMap<OmeaObjectId, OmeaObjectId>   sourceToTarget = new HashMap<OmeaObjectId, OmeaObjectId>();
    private final HashMap<OmeaObjectId, Int> targetToCount  = new HashMap<OmeaObjectId, Int>();

    protected Set<OmeaObjectId> createObjects() {
        // The live key set is returned, so entries added to or removed from targetToCount appear
        // in the view at once.
        return targetToCount.keySet();
    }

    public void resetAll() {
        loaded = false;
        source.resetAll();
    }

    public void startLazyLoading() {
        if (loaded)
            return;
        loaded = true;
        source.startLazyLoading();
    }

    private void refreshLocal()
    {
        sourceToTarget.clear();
        targetToCount.clear();
        // Listeners are told the content changed after clearing and before refilling, then get one
        // insert per new target.
        fireContentChanged();
        for (OmeaObjectId omeaObjectId : source.getObjects())
            checkObject(omeaObjectId, true);
    }

    /**
     * shouldBe says whether id should still count. When it is false, or the path gives null or
     * throws ResultUnavailableException, the id's old mapping is dropped. Example: a and b both
     * map to t, count 2. Removing a lowers the count to 1 with no event; removing b lowers it to 0
     * and fires objectRemoved(t).
     */
    private void checkObject(OmeaObjectId id, boolean shouldBe)
    {
        DebugUtils.eventDispatchThreadCheck();
        OmeaObjectId target = sourceToTarget.get(id);
        if (shouldBe) {
            try {
                OmeaObjectId newTarget = (OmeaObjectId) feature.getResult(id);
                if (newTarget != null) {
                    if (target != null && newTarget.equals(target))
                        return;

                    // Moving to a new target releases the old one first. If the old count reaches
                    // zero, the old target leaves the set.
                    if (target != null && --targetToCount.get(target).value == 0) {
                        sourceToTarget.remove(id);
                        targetToCount.remove(target);
                        fireObjectRemoved(target);
                    }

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
            catch (ResultUnavailableException ignored) {
            }
        }
        if (target != null) {
            sourceToTarget.remove(id);
            if (--targetToCount.get(target).value == 0) {
                targetToCount.remove(target);
                fireObjectRemoved(target);
            }
        }
    }

    public void contentChanged() {
        refreshLocal();
    }

    public void objectInserted(OmeaObjectId object) {
        checkObject(object, true);
    }

    public void objectRemoved(OmeaObjectId object) {
        checkObject(object, false); 
    }

    public void allObjectsChanged() {
        refreshLocal();
    }

    public void objectChanged(OmeaObjectId object) {
        // A change may move the path result, so the object is rechecked, but it is only kept if
        // the source still contains it.
        checkObject(object, source.contains(object));
    }

}

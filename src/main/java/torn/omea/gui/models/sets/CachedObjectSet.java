/*
 * A set model keeping its own copy of a source set's objects, kept in step by source events. A
 * bulk change is reconciled by removing cached objects the source no longer has and adding new
 * ones, firing one event per difference. Single inserts and removes are copied straight through.
 */
package torn.omea.gui.models.sets;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CachedObjectSet<O> extends AbstractObjectSetModel<O> implements ObjectSetListener<O> {
    private final ObjectSetModel<O> source;

    public CachedObjectSet(ObjectSetModel<O> source)
    {
        super(source.getSpace());
        this.source = source;
        source.addObjectSetListener(this);
        useAnotherTransfers(source);
        // Running the reconcile on the empty cache fills it with the source's current objects.
        contentChanged();
    }

    private final HashSet<O> cache = new HashSet<O>();

    protected Set<O> createObjects() {
        return cache;
    }

    public void resetAll() {
        source.resetAll();
    }

    public void startLazyLoading() {
        source.startLazyLoading();
    }

    public void contentChanged() {
        Iterator<O> iterator = cache.iterator();
        while (iterator.hasNext()) {
            O object = iterator.next();
            if (source.contains(object))
                continue;
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the cache.
            iterator.remove();
            fireObjectRemoved(object);
        }

        for (O object : source.getObjects()) {
            if (cache.contains(object))
                continue;
            cache.add(object);
            fireObjectInserted(object);
        }
    }

    public void objectInserted(O object) {
        // Fires even when the object was already cached, since the add result is not checked.
        cache.add(object);
        fireObjectInserted(object);    
    }

    public void objectRemoved(O object) {
        cache.remove(object);
        fireObjectRemoved(object);
    }
}

/*
 * A base for set models holding objects of one space. Subclasses supply the backing set through
 * createObjects, and getObjects wraps it in a read-only view. Iterating the view or asking its
 * size first calls startLazyLoading, so loading begins on real access, while isEmpty and contains
 * read the backing set directly. Subclasses report edits through the fire methods to listeners in
 * registration order.
 */
package torn.omea.gui.models.sets;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferSupport;

public abstract class AbstractObjectSetModel<O> extends ObjectTransferSupport implements ObjectSetModel<O>
{
    private final ObjectSpace space;

    protected AbstractObjectSetModel(ObjectSpace space) {
        this.space = space;
    }


    public ObjectSpace getSpace() {
        return space;
    }

    private Set<O> unmodifiable = null;

    public Set<O> getObjects() {
        if (unmodifiable == null) {
            // createObjects runs only once. The view reads the returned set live, so later changes
            // to it show through.
            final Set<O> objects = createObjects();
            unmodifiable = new AbstractSet<O>() {
                public Iterator<O> iterator() {
                    startLazyLoading();
                    return new Iterator<O>() {
                        Iterator<? extends O> i = objects.iterator();

                        public boolean hasNext() {
                            return i.hasNext();
                        }

                        public O next() {
                            return i.next();
                        }

                        // Removal through the view is refused, so the backing set only changes
                        // through the subclass.
                        public void remove() {
                            throw new UnsupportedOperationException();
                        }
                    };
                }

                public int size() {
                    startLazyLoading();
                    return objects.size();
                }

                @Override
                public boolean isEmpty() {
                    return objects.isEmpty();
                }

                @Override
                public boolean contains(Object o) {
                    return objects.contains(o);
                }

                @Override
                public boolean containsAll(Collection<?> c) {
                    return objects.containsAll(c);
                }
            };
        }

        return unmodifiable;
    }

    protected abstract Set<O> createObjects();

    public int getObjectCount() {
        return getObjects().size();
    }

    /**
     * Objects the space rejects return false without touching the view. This needs a non-null
     * space.
     */
    public boolean contains(Object object) {
        ObjectSpace space = getSpace();

        if (!space.isValid(object))
            return false;

        return getObjects().contains(object);
    }

    /**
     * Initial capacity is 2. Duplicates are allowed, so a listener added twice is notified twice,
     * and one remove drops only one copy.
     */
    private final ArrayList<ObjectSetListener<? super O>> listeners = new ArrayList<ObjectSetListener<? super O>>(2);

    public void addObjectSetListener(ObjectSetListener<? super O> l) {
        listeners.add(l);
    }

    public void removeObjectSetListener(ObjectSetListener<? super O> l) {
        listeners.remove(l);
    }

    protected void fireContentChanged() {
        for (ObjectSetListener<? super O> listener : listeners)
            listener.contentChanged();
    }

    protected void fireObjectInserted(O object) {
        for (ObjectSetListener<? super O> listener : listeners)
            listener.objectInserted(object);
    }

    protected void fireObjectRemoved(O object) {
        for (ObjectSetListener<? super O> listener : listeners)
            listener.objectRemoved(object);
    }
}

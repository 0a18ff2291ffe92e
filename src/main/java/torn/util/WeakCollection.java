/*
 * Holds objects through WeakReferences inside a caller-supplied Collection, so an element stays
 * only while something else still refers to it strongly. Each add wraps the object; remove,
 * contains, toArray, retainAll and removeAll unwrap entries with get() and delete those whose
 * referent has been collected as they meet them, so cleared references are purged lazily. Order
 * and duplicates follow the wrapped collection, and matching compares referents with equals, not
 * the reference wrappers. isEmpty and the sizes used for array capacity still count cleared
 * references that have not yet been purged.
 */
package torn.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A collection that stores WeakReferences to its contained objects.
 */
public class WeakCollection {

    /**
     * Holds WeakReference wrappers rather than the objects; each entry is cast to WeakReference
     * when read, so nothing else may be added to it.
     */
    private final Collection collection;

    public WeakCollection(Collection collection) {
        this.collection = collection;
    }

    public boolean isEmpty() {
        return collection.isEmpty();
    }

    /**
     * A null object is stored as a reference whose get() returns null, so the next scan drops it
     * like a collected one.
     */
    public boolean add(Object object) {
        return collection.add(new WeakReference(object));
    }

    /**
     * Removes at most one entry, the first whose referent equals the argument, purging cleared
     * references met before it; null can never be found, so it returns false at once.
     */
    public boolean remove(Object removedObject) {
        if (removedObject == null)
            return false;

        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object object = ((WeakReference) refs.next()).get();
            if (object == null) {
                refs.remove();
            }
            else if (object.equals(removedObject)) {
                refs.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * A lookup that also mutates: cleared references met before a match are removed.
     */
    public boolean contains(Object anObject) {
        if (anObject == null)
            return false;

        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object object = ((WeakReference) refs.next()).get();
            if (object == null) {
                refs.remove();
            }
            else if (object.equals(anObject)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        collection.clear();
    }

    public void addAll(Collection other) {
        final Iterator elements = other.iterator();
        while (elements.hasNext()) {
            collection.add(new WeakReference(elements.next()));
        }
    }

    /**
     * The array starts at the wrapped size, which may include cleared references, and is trimmed
     * afterwards: with 3 entries of which 1 is cleared, the 2 live elements are copied into a new
     * array of length 2.
     */
    public Object[] toArray() {
        Object[] array = new Object[collection.size()];
        int i = 0;
        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object element = ((WeakReference) refs.next()).get();
            if (element == null) {
                refs.remove();
            }
            else {
                array[i++] = element;
            }
        }
        if (i < array.length) {
            int length = i;
            Object[] newArray = new Object[length];
            System.arraycopy(array, 0, newArray, 0, length);
            array = newArray;
        }
        return array;
    }

    /**
     * A new array of the same component type is made only when the given one is smaller than the
     * wrapped size; since that size counts cleared references, each slot after the last live
     * element is set to null, so the result can end in nulls.
     */
    public Object[] toArray(Object[] array) {
        if (array.length < collection.size())
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), collection.size());

        int i = 0;
        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object element = ((WeakReference) refs.next()).get();
            if (element == null) {
                refs.remove();
            }
            else {
                array[i++] = element;
            }
        }
        while (i < array.length) {
            array[i++] = null;
        }

        return array;
    }

    /**
     * Purging cleared references does not count as a change; only dropping a live element absent
     * from other makes the result true.
     */
    public boolean retainAll(Collection other) {
        boolean changed = false;

        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object element = ((WeakReference) refs.next()).get();
            if (element == null) {
                refs.remove();
            }
            else {
                if (!other.contains(element)) {
                    refs.remove();
                    changed = true;
                }
            }
        }
        return changed;

    }

    /**
     * Same as retainAll with the test inverted.
     */
    public boolean removeAll(Collection other) {
        boolean changed = false;

        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            Object element = ((WeakReference) refs.next()).get();
            if (element == null) {
                refs.remove();
            }
            else {
                if (other.contains(element)) {
                    refs.remove();
                    changed = true;
                }
            }
        }
        return changed;
    }


    public Iterator iterator() {
        return new WeakIterator(collection.iterator());
    }

    private void cleanup() {
        final Iterator refs = collection.iterator();
        while (refs.hasNext()) {
            final Object element = ((WeakReference) refs.next()).get();
            if (element == null) {
                refs.remove();
            }
        }
    }

    /**
     * Walks the wrapped iterator, skipping cleared references without removing them. nextElement
     * holds the next live referent strongly, so once hasNext has found it the collector cannot
     * clear it before next returns it.
     */
    final class WeakIterator implements Iterator {
        final Iterator iterator;
        Object nextElement;

        public WeakIterator(Iterator iterator) {
            this.iterator = iterator;
        }

        public void remove() {
            iterator.remove();
        }

        public boolean hasNext() {
            if (nextElement == null) {
                getNextElement();
            }
            return nextElement != null;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }

            final Object element = nextElement;
            nextElement = null;
            return element;
        }

        /**
         * Advances until a live referent turns up or the wrapped iterator runs out, leaving
         * nextElement null in the latter case.
         */
        private void getNextElement() {
            while (nextElement == null && iterator.hasNext()) {
                nextElement = ((WeakReference) iterator.next()).get();
            }
        }

    }
}

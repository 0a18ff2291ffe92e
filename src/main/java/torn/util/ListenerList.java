/*
 * Keeps event listeners in a copy-on-write array of triples: the listener or a weak reference to
 * it, an optional class tag, and a weak marker. The add and remove methods check their argument
 * and pass it to the synchronized addToList and removeFromList, which build a fresh array, drop
 * entries whose weak referent has been collected, and then swap the field. The iterators, getList
 * and dispatchEvent copy the field into a local variable and walk that snapshot without locking,
 * from the last triple to the first. New entries go in at index 0, so that backwards walk visits
 * listeners oldest first.
 */
package torn.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ListenerList 
{
    /*
     * constructor argument that makes disposable 
     * listeners be referenced weakly
     */
    public static final boolean HANDLE_DISPOSABLE_LISTENERS = true;

    /**
     * Shared zero-length array installed whenever removeFromList leaves no live entry; isEmpty and
     * the iterator switches test for it through the length.
     */
    private static final Object[] emptyList = new Object[0];
    /**
     * Placeholder used to pad a rebuilt array. It is tagged WEAK_REFERENCE and its referent is
     * null, so isNull and every reader treat it as dead, and the next add or remove drops it.
     */
    private static final WeakReference emptyReference = new WeakReference(null);

    /*
     * tag marking an entry whose listener is held by a WeakReference
     */
    private static final Object WEAK_REFERENCE = new Object();

    /*
     * this list holds three objects per listener: 
     * 0 - the listener or a WeakReference to it
     * 1 - the class of the listener or null
     * 2 - a tag that indicates if item 0 
     *     is a WeakReference or directly
     *     the listener 
     */
    private Object[] list; 

    public ListenerList()
    {
        this(false);
    }


    /**
     * Fixed at construction; it only changes what the plain add methods do, because addDisposable
     * always stores a weak reference.
     */
    private final boolean handleDisposableListeners;

    public ListenerList(boolean handleDisposableListeners)
    {
        this.list = emptyList;

        this.handleDisposableListeners = handleDisposableListeners;
    }


    // 
    // add listener
    // 
    public void add(EventListener listener) 
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        // A DisposableEventListener is held weakly only when the list was built with the flag; its
        // entry stops being reported once the listener is garbage collected. No duplicate check is
        // made, so adding the same listener twice yields two entries.
        if (handleDisposableListeners && listener instanceof DisposableEventListener)
            addToList(new WeakReference(listener), null, WEAK_REFERENCE);

        else addToList(listener, null, null);
    }


    /**
     * Always stores a weak reference, whatever the constructor flag, so the caller must keep its
     * own strong reference for the listener to stay registered.
     */
    public void addDisposable(EventListener listener) 
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        addToList(new WeakReference(listener), null, WEAK_REFERENCE);
    }


    /**
     * The class is stored as a tag and later compared by identity; it is not checked against the
     * listener's actual type.
     */
    public void add(EventListener listener, Class listenerClass) 
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        if (handleDisposableListeners && listener instanceof DisposableEventListener)
            addToList(new WeakReference(listener), listenerClass, WEAK_REFERENCE);

        else addToList(listener, listenerClass, null);
    }

    public void addDisposable(EventListener listener, Class listenerClass)
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        addToList(new WeakReference(listener), listenerClass, WEAK_REFERENCE);
    }

    // 
    // remove listener
    // 
    public void remove(EventListener listener) 
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        // Passing a null class lets removeFromList match the listener whatever class tag its entry
        // carries.
        removeFromList(listener, null);
    }


    public void remove(EventListener listener, Class listenerClass) 
    {
        if (listener == null)
            throw new IllegalArgumentException("Null listener");

        removeFromList(listener, listenerClass);
    }


    // 
    // add listener
    // 
    private synchronized void addToList(Object listener, 
                                        Class listenerClass, 
                                        Object weakReferenceTag)
    {
        // Works on a local copy of the field and publishes a new array at the end, so readers
        // holding the old array never see it half built.
        Object[] list = this.list;

        // count the non-null listeners
        int count = 0;
        // Counts array slots, three per live entry, walking from the last triple down to index 0.
        int n = list.length - 3;
        while (n >= 0)
        {
            if (!isNull(list, n))
                count += 3;

            n -= 3;
        }

        // new list
        Object[] newList = new Object[count + 3];

        // insert the new listener at 0
        newList[0] = listener;
        newList[1] = listenerClass;
        newList[2] = weakReferenceTag;

        // if the number of non-null listeners is the 
        // same as the current list length none are null
        if (count == list.length)
            System.arraycopy(list, 0, newList, 3, count);

        else
        {
            // copy only the listeners that are still alive
            int newListIndex = 3;
            // Slow path, taken when some weak referent is gone. Example: length 9 with one
            // collected listener gives count 6 and a new length of 9; the new entry fills 0..2 and
            // the two surviving triples fill 3..8.
            int i = 0;
            int m = list.length;
            while (i < m)
            {
                if (!isNull(list, i))
                {
                    newList[newListIndex++] = list[i];
                    newList[newListIndex++] = list[i + 1];
                    newList[newListIndex++] = list[i + 2];
                }

                i += 3;
            }

            // fill the remaining slots with empty references
            // in case a weak listener vanished since counting
            while (newListIndex < newList.length)
            {
                // A weak referent can be collected between the counting loop and the copy loop,
                // leaving slots unfilled; padding with dead triples keeps every triple well
                // formed.
                newList[newListIndex++] = emptyReference;
                newList[newListIndex++] = null;
                newList[newListIndex++] = WEAK_REFERENCE;
            }
        }

        // update!
        this.list = newList;        
    }


    /**
     * Matches by identity, not equals, and removes at most one entry per call; when no other live
     * entry remains, the field becomes the shared empty array.
     */
    private synchronized void removeFromList(Object listener, Class listenerClass)
    {
        Object[] list = this.list;
        // Stays -1 when no live entry matches, in which case the array is left untouched.
        int matchingListenerIndex = -1;
        int validListenersCount = 0;

        // count the live listeners and find the one to remove
        int n = list.length - 3;
        while (n >= 0)
        {
            Object l = list[n];

            if (l != null)
            {
                // Weak entries are resolved before comparing, so a collected listener never
                // matches and is not counted.
                if (list[n + 2] == WEAK_REFERENCE)
                    l = ((WeakReference)l).get();

                if (l != null)
                {
                    validListenersCount += 3;

                    // The scan runs from high to low index and overwrites on each match, so it
                    // keeps the lowest index, which is the most recently added duplicate.
                    if (l == listener && (listenerClass == null || list[n + 1] == listenerClass))
                        matchingListenerIndex = n;
                }
            }

            n -= 3;
        }

        // no listener to be removed
        if ((matchingListenerIndex == -1))
            return;

        // other live listeners remain
        if (validListenersCount > 3)
        {
            // new list
            Object[] newList = new Object[validListenersCount - 3];

            // copy without the removed one, dropping
            // vanished weak listeners as well
            int newListIndex = 0;
            // Example: three live entries (length 9) minus the match gives a new length of 6, and
            // the two remaining triples keep their relative order.
            int i = 0;
            int m = list.length;
            while (i < m)
            {
                // skip the removed element
                if ((i != matchingListenerIndex) 
                    &&
                    !isNull(list, i))
                {
                    newList[newListIndex++] = list[i];
                    newList[newListIndex++] = list[i + 1];
                    newList[newListIndex++] = list[i + 2];
                }

                i += 3;
            }

            // fill the remaining slots with empty references
            // in case a weak listener vanished since counting
            while (newListIndex < newList.length)
            {
                // Same padding as in addToList, for a weak referent collected after counting.
                newList[newListIndex++] = emptyReference;
                newList[newListIndex++] = null;
                newList[newListIndex++] = WEAK_REFERENCE;
            }

            // update!
            this.list = newList;        
        }

        else this.list = emptyList; 
    }


    public boolean isEmpty()
    {
        // the list is trimmed when listeners are removed,
        // so its length tells if it is empty
        return (list.length == 0);
    }


    /**
     * Compares the stored tag by identity and ignores whether a weak referent is still alive; a
     * null argument finds entries that were added without a class.
     */
    public synchronized boolean containsAnyListenersOfClass(Class listenerClass) 
    {
        Object[] list = this.list;

        int n = list.length - 3;
        while (n >= 0)
        {
            if (list[n + 1] == listenerClass)
                return true;

            n -= 3;
        }

        return false;
    }



    //
    // tools
    // 
    private static Object get(Object[] list, int n)
    {
        // Resolves slot n to the listener itself, unwrapping a weak reference; the result is null
        // for a collected or placeholder entry.
        return (list[n + 2] == WEAK_REFERENCE) ?
            ((WeakReference)list[n]).get() : list[n];
    }


    private static boolean isNull(Object[] list, int n)
    {
        // Dead means a weak reference whose referent is gone; a strong slot counts as dead only if
        // it holds null.
        return (list[n + 2] == WEAK_REFERENCE) ?
            (((WeakReference)list[n]).get() == null) : (list[n] == null);
    }


    //
    // gets the index in the list of some listener
    // -1 if no match
    // 
    private static int indexOf(Object[] list, Object listener)
    {
        // Scans backwards and returns the first hit, which is the highest matching index and so
        // the oldest entry, or -1.
        int n = list.length - 3;
        while (n >= 0)
        {
            Object elt = get(list, n);

            if (elt == listener)
                return n;

            n -= 3;
        }

        return -1;
    }


    private static int indexOf(Object[] list, Object listener, Class listenerClass)
    {
        int n = list.length - 3;
        while (n >= 0)
        {
            // A null class accepts an entry whatever its tag; otherwise the tag must be identical.
            if ((listenerClass == null) || (list[n + 1] == listenerClass))
            {
                final Object elt = get(list, n);

                if (elt == listener)
                    return n;
            }

            n -= 3;
        }

        return -1;
    }


    public Iterator iterator()
    {
        final Object[] list = this.list;

        // Counts triples, not live listeners. Zero and one are served without a full iterator; for
        // one, the listener is resolved now, and a collected one yields the empty iterator.
        switch (list.length / 3)
        {
            case 0 :
                return emptyIterator;

            case 1 :
            {
                final Object listener = get(list, 0);
                // SingleListenerIterator keeps a strong reference, so the listener cannot be
                // collected before next() returns it.
                return (listener == null) ? emptyIterator : new SingleListenerIterator(listener);
            }

            default :
                return new ListenerIterator();
        }
    }


    public Iterator iterator(Class listenerClass)
    {
        final Object[] list = this.list;

        switch (list.length / 3)
        {
            case 0 :
                return emptyIterator;

            case 1 :
            {
                // The single entry qualifies only if its stored tag is identical to the argument.
                if (list[1] == listenerClass)
                {
                    final Object listener = get(list, 0);
                    return (listener == null) ? emptyIterator : new SingleListenerIterator(listener);
                }

                else return emptyIterator;
            }

            default :
                return new ListenerIterator(listenerClass);
        }
    }


    /**
     * Stateless, so one instance is shared by every empty result.
     */
    private static Iterator emptyIterator =
        new Iterator()
        {
            public boolean hasNext() {return false;}
            public Object next() {throw new NoSuchElementException();}
            public void remove() {throw new UnsupportedOperationException();}
        };


    /**
     * Walks the snapshot from the end, always keeping the next listener to return prefetched in
     * nextListener; hasNext is just a flag that forward() clears when nothing is left.
     */
    final class ListenerIterator implements Iterator 
    {
        // snapshot of the listener list; it only holds
        // listeners or weak references to listeners, and
        // the iterator cannot remove from it
        final Object[] list;

        // #items * 3
        int n;

        // true if there is something more
        // to be returned
        boolean hasNext;

        // the return value of next() -- a listener reference
        // ie not weak
        Object nextListener;

        // if non-null only listeners of that class are returned
        Class listenerClass;


        public ListenerIterator()
        {
            this(null);
        }


        public ListenerIterator(Class listenerClass)
        {
            // Snapshot taken once; adds and removes made during iteration do not affect this
            // iterator.
            list = ListenerList.this.list;
            n = list.length;
            hasNext = true;
            this.listenerClass = listenerClass;

            // Prefetches the first match, so hasNext is already correct before the first next()
            // call.
            forward();
        }


        /**
         * Returns the value prefetched by the previous call and moves on to the next live,
         * class-matching entry. Example: length 6 checks n=3, then n=0, then stops at -3.
         */
        private Object forward()
        {
            Object old_nextListener = nextListener;
            boolean foundNext = false;

            while ((n -= 3) >= 0)
            {
                nextListener = list[n];
                final Object nextListenerClass = list[n + 1];
                final boolean isWeakRef = (list[n + 2] == WEAK_REFERENCE);

                if ((listenerClass == null) || (nextListenerClass == listenerClass))
                {
                    if (isWeakRef)
                    {
                        // The weak referent is copied into a strong field here, so it cannot be
                        // collected between hasNext and next.
                        nextListener = ((WeakReference)nextListener).get();
                        if (nextListener != null)
                        {
                            foundNext = true;
                            break;
                        }
                    }

                    else 
                    {
                        if (nextListener != null)
                        {
                            foundNext = true;
                            break;
                        }
                    }
                }
            }

            if (!foundNext)
            {
                hasNext = false;
            }
            
            return old_nextListener;
        }


        public boolean hasNext() 
        {
            return hasNext;
        }


        public Object next() 
        {
            if (!hasNext)
                throw new NoSuchElementException();

            // The constructor's call to forward() filled nextListener, so each next() returns one
            // step behind the scan.
            return forward();
        }


        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Used when the array holds exactly one triple whose listener was already resolved to a strong
     * reference; it yields that one object once.
     */
    final class SingleListenerIterator implements Iterator
    {
        Object listener;
        boolean hasNext;


        public SingleListenerIterator(Object listener) 
        {
            hasNext = true;
            this.listener = listener;
        }


        public boolean hasNext() 
        {
            return hasNext;
        }


        public Object next() 
        {
            if (!hasNext)
                throw new NoSuchElementException();

            hasNext = false;

            return listener;
        }


        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }


    public List getList()
    {
        final Object[] list = this.list;
        // Sized for every triple, although collected weak entries are skipped, so the list can end
        // up shorter than its capacity.
        final List exportedList = new ArrayList(list.length / 3);

        for (int n = list.length - 3; n >= 0; n -= 3)
        {
            Object listener = list[n];

            // Strong entries are added as they are; for weak ones the condition assigns the
            // resolved referent and keeps it only if it is not null. Add order is kept, oldest
            // first.
            if (list[n + 2] != WEAK_REFERENCE || ((listener = ((WeakReference)listener).get()) != null))
                exportedList.add(listener);
        }

        return exportedList;
    }


    public List getList(Class listenerClass)
    {
        final Object[] list = this.list;
        final List exportedList = new ArrayList(list.length / 3);

        for (int n = list.length - 3; n >= 0; n -= 3)
        {
            // Exact identity match on the tag; entries added without a class match only a null
            // argument.
            if (list[n + 1] == listenerClass)
            {
                Object listener = list[n];

                if (list[n + 2] != WEAK_REFERENCE || ((listener = ((WeakReference)listener).get()) != null))
                    exportedList.add(listener);
            }
        }

        return exportedList;
    }



    /**
     * Calls the dispatcher once per live entry, oldest first, on a snapshot; listeners added or
     * removed during dispatch only affect later dispatches. An exception thrown by the dispatcher
     * leaves the remaining listeners uncalled.
     */
    public void dispatchEvent(EventDispatcher dispatcher, EventObject event)
    {
        final Object[] list = this.list;

        for (int n = list.length - 3; n >= 0; n -= 3)
        {
            Object listener = list[n];

            if (list[n + 2] != WEAK_REFERENCE)
                dispatcher.dispatchEvent(listener, event);

            else
            {
                listener = ((WeakReference)listener).get();

                if (listener != null)
                    dispatcher.dispatchEvent(listener, event);
            }
        }
    }


    public void dispatchEvent(EventDispatcher dispatcher, Class listenerClass, EventObject event)
    {
        final Object[] list = this.list;

        for (int n = list.length - 3; n >= 0; n -= 3)
        {
            // Only entries whose stored tag is identical to the given class receive the event.
            if (list[n + 1] == listenerClass)
            {
                Object listener = list[n];

                if (list[n + 2] != WEAK_REFERENCE)
                    dispatcher.dispatchEvent(listener, event);

                else
                {
                    listener = ((WeakReference)listener).get();

                    if (listener != null)
                        dispatcher.dispatchEvent(listener, event);
                }
            }
        }
    }
}

package torn.cache;

import java.util.HashMap;

public class TimeoutCache implements Cache {
    private final Object lock = new Object();

    private volatile int elementCount = 0;

    private final int maxElementCount;
    private final int timeout;
    private final LRUList list = new LRUList();
    private final HashMap map = new HashMap();
    private final TimeoutThread toThread = new TimeoutThread();

    /**
     * An element is automatically removed (and result = null returned) if it
     * is not accessed for timeoutSeconds.
     *
     * @param timeoutSeconds the element in the cache is removed automatically
     *                       if it is not accessed at least once during timeoutSeconds
     */
    public TimeoutCache(int timeoutSeconds, int maxElementCount) {
        if (maxElementCount < 1) {
            throw new IllegalArgumentException("maxElementCount < 1");
        }
        if (timeoutSeconds < 1) {
            throw new IllegalArgumentException("timeoutSeconds < 1");
        }
        this.maxElementCount = maxElementCount;
        // Stored in milliseconds, e.g. 30 seconds become 30000.
        this.timeout = timeoutSeconds * 1000;
        // Daemon, so the endless loop does not keep the JVM running.
        toThread.setDaemon(true);
        toThread.start();
    }

    /**
     * Puts the element into the cache with the top priority.
     * <p/>
     * If the cache already holds maxElementCount elements, nothing is inserted.
     */
    @Override
    public void put(Object key, Object o) {
        synchronized (lock) {
            // Removing first keeps a replaced key from being counted twice and frees its slot
            // before the size check.
            remove(key);
            if (elementCount == maxElementCount) {
                return;
            }
            LRUList.Entry entry = list.newEntry(o);
            entry.key = key;
            setTimeoutForEntry(entry);
            map.put(key, entry);
            //
            // If was an empty cache and the data was put to, the cache
            // thread needs to be notified on that
            //
            if (elementCount++ == 0) {
                lock.notify();
            }
        }
    }

    /**
     * @param key the accessed element gets the highest priority in the cache
     * @return The object stored in the cache for the key or null.
     */
    @Override
    public Object get(Object key) {
        synchronized (lock) {
            LRUList.Entry entry = (LRUList.Entry) map.get(key);
            if (entry == null)
                return null;
            // Clears a pending deletion, because this entry now gets a fresh timeout.
            toThread.entryAccessed(entry);
            entry.toFront();
            setTimeoutForEntry(entry);
            return entry.getContent();
        }
    }

    private void setTimeoutForEntry(LRUList.Entry entry) {
        entry.tag = System.currentTimeMillis() + timeout;
    }

    @Override
    public void remove(Object key) {
        synchronized (lock) {
            LRUList.Entry entry = (LRUList.Entry) map.get(key);
            if (entry == null)
                return;
            // keep the timeout thread from removing the same entry again
            toThread.entryAccessed(entry);
            entry.remove();
            map.remove(key);
            elementCount--;
        }
    }

    @Override
    public boolean containsKey(Object key) {
        synchronized (lock) {
            return map.containsKey(key);
        }
    }

    @Override
    public int getElementCount() {
        // Read without the lock; the field is volatile.
        return elementCount;
    }

    @Override
    public void clear() {
        synchronized (lock) {
            toThread.cacheCleared();
            map.clear();
            list.clear();
            elementCount = 0;
        }
    }

    private final class TimeoutThread extends Thread {
        private volatile LRUList.Entry toDelete = null;

        public void cacheCleared() {
            toDelete = null;
        }

        public void entryAccessed(LRUList.Entry entry) {
            //
            // While this thread tries to delete the entry the entry maight just have been
            // accessed (so its timeout should be reset)
            //
            if (toDelete == entry)
                toDelete = null;
        }

        @Override
        public void run() {
            // The lock is held except inside wait(), so list, map and count are only changed under
            // it.
            synchronized (lock) {
                while (true) {
                    if (elementCount == 0) {
                        //
                        // If the cache is empty the thread waits on the list object lock.
                        // If the cache is empty it can be rudely disturbed by an new object added for the fist time
                        //
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                    //
                    // It is possible that the thread will sleep with lock released.
                    // During it times calls to get() and put() are possible (the sleeping thread
                    // will not block them). During sleep all methods of the TimeoutCache
                    // needs to consider the case it may be asked to access the toDelete field.
                    //
                    LRUList.Entry entry = list.getLast();
                    // Sleeps until the oldest entry expires, e.g. tag 10500 at time 10000 gives
                    // 500 ms. Zero or less means it has already expired and is removed without
                    // waiting.
                    long timeToSleep = (Long) entry.tag - System.currentTimeMillis();
                    // Set before the wait releases the lock, so get, remove and clear can cancel
                    // this deletion by clearing the field.
                    toDelete = entry;
                    try {
                        if (timeToSleep > 0)
                            lock.wait(timeToSleep);
                    } catch (InterruptedException ignored) {
                    }
                    //
                    //  Without the above check the thread would remove the oldest object from the
                    // list if could be one accessed during sleep .
                    //
                    entry = toDelete;
                    // Null means a get, remove or clear touched this entry during the wait, so the
                    // entry is kept and the new least recently used one is examined.
                    if (entry == null)
                        continue;

                    entry.remove();
                    map.remove(entry.key);
                    elementCount--;
                }
            }
        }
    }
}

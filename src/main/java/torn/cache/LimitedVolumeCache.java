package torn.cache;

import java.util.HashMap;

/**
 * Provides basic functionality of a LRU buffer.
 */
public class LimitedVolumeCache implements Cache {
    private int contentSize = 0;
    private final int maxContentSize;
    private final LRUList lruList = new LRUList();
    private final HashMap map = new HashMap();
    private final SizeDeterminer sizeDeterminer;

    /**
     * Created a new LRU bufer.
     *
     * @param maxContentSize ditto
     */
    public LimitedVolumeCache(int maxContentSize, SizeDeterminer sizeDeterminer) {
        if (maxContentSize <= 0) {
            throw new IllegalArgumentException();
        }
        if (sizeDeterminer == null) {
            throw new IllegalArgumentException();
        }
        this.sizeDeterminer = sizeDeterminer;
        this.maxContentSize = maxContentSize;
    }

    /**
     * Puts an object into the buffer. If the buffer capacity is exceeded,
     * LRU objects are removed.
     *
     * @param o the object to be put to the buffer
     */
    @Override
    public void put(Object key, Object o) {
        remove(key);
        contentSize += sizeDeterminer.getSize(o);
        while (contentSize > maxContentSize) {
            //
            // Remove an object from the list until the current buffer capacity
            // will not exceed max capacity
            //
            LRUList.Entry entry = lruList.getLast();
            if (entry == null)
                break;    // just added obj exceeds max buffer size
            contentSize -= sizeDeterminer.getSize(entry.getContent());
            map.remove(entry.key);
            entry.remove();
        }
        LRUList.Entry entry = lruList.newEntry(o);
        entry.key = key;
        map.put(key, entry);
    }

    /**
     * @return The object stored in the buffer for the key or null.
     */
    @Override
    public Object get(Object key) {
        LRUList.Entry entry = (LRUList.Entry) map.get(key);
        if (entry == null)
            return null;
        entry.toFront();
        return entry.getContent();
    }

    @Override
    public void remove(Object key) {
        LRUList.Entry entry = (LRUList.Entry) map.get(key);
        if (entry != null) {
            contentSize -= sizeDeterminer.getSize(entry.getContent());
            entry.remove();
            map.remove(key);
        }
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public void clear() {
        contentSize = 0;
        map.clear();
        lruList.clear();
    }

    @Override
    public int getElementCount() {
        return map.size();
    }
}

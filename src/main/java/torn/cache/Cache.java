/*
 * Key-value store contract: lookup, insertion, removal, membership test, clearing and an entry
 * count.
 */
package torn.cache;

/**
 * A simple cache.
 */
public interface Cache {
    Object get(Object key);

    void put(Object key, Object value);

    void remove(Object key);

    boolean containsKey(Object key);

    void clear();

    int getElementCount();
}

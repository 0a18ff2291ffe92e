/*
 * Exercises the size-limited and time-limited caches. For the size-limited cache it checks
 * eviction of the least recently used entry and replacement of an entry under the same key. For
 * the timeout cache it checks expiry, the renewal of an entry on reading, replacement under the
 * same key, and that its background thread is a daemon.
 */
package torn.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CachesTest {
    /**
     * Sizes each cached string by its length, so a capacity of 6 means six characters in total.
     */
    static final SizeDeterminer LENGTH = new SizeDeterminer() {
        public int getSize(Object o) {
            return ((String) o).length();
        }
    };

    @Test
    void limitedVolumeCacheEvictsTheLeastRecentlyUsed() {
        LimitedVolumeCache cache = new LimitedVolumeCache(6, LENGTH);
        cache.put("a", "aa");
        cache.put("b", "bb");
        // Reading a leaves b as the least recently used entry; c adds 4 characters for a total of
        // 8 > 6, so b goes and a plus c fill exactly 6.
        cache.get("a");
        cache.put("c", "cccc");
        assertEquals("aa", cache.get("a"));
        assertFalse(cache.containsKey("b"));
        assertEquals(2, cache.getElementCount());
    }

    @Test
    void limitedVolumeCachePutReplacesTheEntryOfAKey() {
        LimitedVolumeCache cache = new LimitedVolumeCache(6, LENGTH);
        cache.put("a", "aaa");
        // Replacing a keeps only one entry for the key, so after b the total is 6, not 9; c then
        // pushes out a, the least recently read, leaving b and c.
        cache.put("a", "AAA");
        cache.put("b", "bbb");
        assertEquals("AAA", cache.get("a"));
        assertEquals("bbb", cache.get("b"));
        cache.put("c", "ccc");
        assertEquals("ccc", cache.get("c"));
        assertEquals(2, cache.getElementCount());
    }

    @Test
    void timeoutCacheDropsExpiredEntries() throws Exception {
        TimeoutCache cache = new TimeoutCache(1, 10);
        cache.put("a", "x");
        assertEquals("x", cache.get("a"));
        // The test expects an entry to be gone 2.5 s after its put when the first argument is 1.
        Thread.sleep(2500);
        assertNull(cache.get("a"));
    }

    @Test
    void timeoutCacheKeepsAnEntryReadBeforeItsTimeout() throws Exception {
        // The last read comes 1.5 s after the one before it, within the timeout of 2, while 3.4 s
        // have passed since the put; the entry survives, so each read must restart its timeout.
        TimeoutCache cache = new TimeoutCache(2, 10);
        cache.put("a", "x");
        Thread.sleep(1000);
        cache.get("a");
        Thread.sleep(900);
        cache.get("a");
        Thread.sleep(1500);
        assertEquals("x", cache.get("a"));
    }

    @Test
    void timeoutCachePutReplacesTheEntryOfAKey() {
        TimeoutCache cache = new TimeoutCache(1, 10);
        cache.put("a", "x");
        cache.put("a", "y");
        assertEquals(1, cache.getElementCount());
        assertEquals("y", cache.get("a"));
    }

    @Test
    void timeoutCacheThreadLetsTheJvmExit() {
        // Creating a cache is expected to start threads whose class names begin with
        // TimeoutCache's, and each of them must be a daemon so it cannot keep the JVM running.
        new TimeoutCache(1, 10);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(TimeoutCache.class.getName()))
                assertTrue(thread.isDaemon(), thread.getName());
    }
}

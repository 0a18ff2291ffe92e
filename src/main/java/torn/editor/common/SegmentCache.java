package torn.editor.common;

import java.util.ArrayList;

import javax.swing.text.Segment;

/**
 * A simple <code>Segment</code> cache.
 *
 * <p>Segment cache has the array set to null and the count set to zero on release.
 */
public class SegmentCache {

    /** List of the segments */
    private static final ArrayList cache = new ArrayList(3);

    /**
     * Get a segment from the cache.
     * This method should always be followed by segment releasing
     * using the {@link #releaseSegment(Segment)} method.
     * The segment does not need to be explicitly reinitialized
     * with array being null and count being zero.
     * This is done implicitly in the release method.
     */
    public synchronized static Segment getSegment() {
        int last = cache.size() - 1;
        if (last >= 0) {
            return (Segment)cache.remove(last);
        } else {
            return new Segment();
        }
    }

    /**
     * Release a segment. It is put into the list for further reuse.
     * If the released segment is already contained in the cache then
     * nothing is done.
     */
    public synchronized static void releaseSegment(Segment segment) {
        int n = cache.size();
        for (int i = 0; i < n; i++) {
            if (cache.get(i) == segment) {
                return;
            }
        }
        segment.array = null;
        segment.count = 0;
        cache.add(segment);
    }
}

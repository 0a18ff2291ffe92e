package torn.cache;

/**
 * Used by the LimitedVolumeCache to figure out the size of cache's content.
 */
public interface SizeDeterminer {
    int getSize(Object o);
}

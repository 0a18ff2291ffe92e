package torn.util;

/**
 * Interface for doing comparisons between objects.
 */
public interface Comparison {

    /**
     * Perform a test between two objects.
     */
    public boolean compare(Object a, Object b);

}

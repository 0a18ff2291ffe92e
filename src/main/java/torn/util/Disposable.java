package torn.util;

/**
 * A common interface for objects which can be disposed.
 */
public interface Disposable
{
  /**
   * Perform disposal operations.
   * After calling dispose(), the object may operate unpredictably, so dispose() should be called right before the object
   * is discarded.
   */
  public void dispose();
}

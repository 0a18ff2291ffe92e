/*
 * Unchecked exception for dynamic invocation failures, optionally carrying an underlying
 * throwable.
 */
package torn.dynamic;

/** Signals a problem with dynamic construction.
  * @see torn.dynamic.Dynamic
  */
public class DynamicInvocationException extends RuntimeException {

  /** Nested exception.
    */
  private Throwable nested;
  
  public DynamicInvocationException() {}
  
  public DynamicInvocationException(String msg) {
    super(msg);
  }
  
  public DynamicInvocationException(Throwable nested) {
    // The nested throwable is kept in its own field rather than passed to the superclass, so
    // callers read it through getNestedException, not getCause.
    this.nested = nested;
  }
  
  public DynamicInvocationException(String msg, Throwable nested) {
    super(msg);
    this.nested = nested;
  }
  
  public Throwable getNestedException() {
    return nested;
  }
}

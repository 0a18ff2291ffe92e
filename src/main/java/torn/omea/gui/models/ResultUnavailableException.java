/*
 * Signals that a result could not be obtained. A variant tells whether it does not exist, is not
 * accessible, or is otherwise unavailable, and a cause is optional.
 */
package torn.omea.gui.models;

public class ResultUnavailableException extends Exception{
  public static enum Variant{
    NOT_EXIST,
    NO_ACCESS,
    UNAVAILABLE
  }

  private final Variant variant;

  public Variant getVariant()
  {
    return variant;
  }

  public ResultUnavailableException(Variant variant, Throwable cause)
  {
    super(cause);
    this.variant = variant;
  }

  public ResultUnavailableException(Variant variant){
    this.variant = variant;
  }
}

/*
 * Exception that carries the object count found and the allowed maximum next to its message; note
 * the constructor takes realNumber before maxAllowed.
 */
package torn.omea.framework.errors;

public class TooManyObjectsException extends OmeaException {

  static final long serialVersionUID = -6488370502259980241L;

  private final int maxAllowed;
  private final int realNumber;

  public int getMaxAllowed() {
    return maxAllowed;
  }

  public int getRealNumber() {
    return realNumber;
  }

  public TooManyObjectsException(String message, int realNumber, int maxAllowed) {
    super(message);
    this.realNumber = realNumber;
    this.maxAllowed = maxAllowed;
  }
}

/*
 * Timeout variant of OmeaIOException with the same three constructor forms, each forwarding to the
 * superclass.
 */
package torn.omea.framework.errors;

public class OmeaIOTimeoutException extends OmeaIOException {
  public OmeaIOTimeoutException(String message) {
    super(message);
  }

  public OmeaIOTimeoutException(Throwable cause) {
    super(cause);
  }

  public OmeaIOTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
}

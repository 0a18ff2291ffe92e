/*
 * Checked base exception of the framework, whose constructors pass a message, a cause or both to
 * Exception.
 */
package torn.omea.framework.errors;

public class OmeaException extends Exception {

  static final long serialVersionUID = -687770904646893868L;

  public OmeaException(String message) {
    super(message);
  }

  public OmeaException(Throwable cause) {
    super(cause);
  }

  public OmeaException(String message, Throwable cause) {
    super(message, cause);
  }
}

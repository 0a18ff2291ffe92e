package torn.omea.framework.errors;

/**
 * See subclasses of this exception as examples of exceptions with single String and single Throwable constructors
 */
public class OmeaIOException extends OmeaException {

  static final long serialVersionUID = -366297863397934801L;

  public OmeaIOException(String message) {
    super(message);
  }

  public OmeaIOException(Throwable cause) {
    super(cause);
  }

  public OmeaIOException(String message, Throwable cause) {
    super(message, cause);
  }
}

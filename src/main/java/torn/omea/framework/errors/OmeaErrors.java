/*
 * Builds the framework's exceptions with messages taken from the errors resource bundle: each
 * factory looks up its key, and some append the offending id, service or user after a colon, while
 * tooManyObjects formats both counts into its pattern. firstOmeaCause unwraps nested
 * OmeaExceptions.
 */
package torn.omea.framework.errors;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.net.User;

public class OmeaErrors {
  /**
   * Loaded once, when the class initializes, for the default locale; if the bundle is missing,
   * that initialization fails.
   */
  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/omea/framework/errors/errors");

  public static OmeaObjectDoesNotExistException objectDoesNotExist(OmeaObjectId id) {
    return new OmeaObjectDoesNotExistException(bundle.getString("objectDoesNotExist") + ": " + id, id);
  }

  public static OmeaException contextNotConnected() {
    return new OmeaException(bundle.getString("contextNotConnected"));
  }

  public static OmeaIOException connectionShutdown() {
    return new OmeaIOException(bundle.getString("connectionShutdown"));
  }

  public static OmeaIOException serverShutdown() {
    return new OmeaIOException(bundle.getString("serverShutdown"));
  }

  public static OmeaException unknownService(String service) {
    return new OmeaException(bundle.getString("unknownService") + ": " + service);
  }

  public static OmeaException noSuchUser(User user) {
    return new OmeaException(bundle.getString("noSuchUser") + ": " + user);
  }


  public static OmeaException waitingForFreeCallTimeout() {
    return new OmeaException(bundle.getString("waitingForFreeCallTimeout"));
  }

  public static OmeaException tooManyObjects(int realNumber, int maxAllowed) {
    return new TooManyObjectsException(
      MessageFormat.format(bundle.getString("tooManyObjects"), new Integer(realNumber), new Integer(maxAllowed)),
      realNumber, maxAllowed
    );
  }

  /**
   * Recurses while the cause is itself an OmeaException and returns the innermost such exception;
   * if A wraps B, an OmeaException, which wraps an IOException, the result is B.
   */
  public static Throwable firstOmeaCause(OmeaException exception) {
    return
      exception.getCause() instanceof OmeaException ?
        firstOmeaCause(((OmeaException)exception.getCause()) ) : exception;
  }
}

/*
 * Thrown when a parameter's text cannot be converted to its declared class.
 */
package torn.util.prms;

public class InvalidParameterException extends RuntimeException {
  public InvalidParameterException() {
  }
  
  public InvalidParameterException(String msg) {
    super(msg);
  }
}

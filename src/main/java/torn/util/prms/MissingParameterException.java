/*
 * Thrown when a parameter marked REQUIRED has no value in its source.
 */
package torn.util.prms;

public class MissingParameterException extends RuntimeException {
  public MissingParameterException() {
  }
  
  public MissingParameterException(String msg) {
    super(msg);
  }
}

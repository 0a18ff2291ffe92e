/*
 * Thrown by Parameters when a parameter cannot be returned as requested.
 */
package torn.util.prms;

public class BadParameterRequestException extends RuntimeException {
  public BadParameterRequestException() {
  }
  
  public BadParameterRequestException(String msg) {
    super(msg);
  }
}

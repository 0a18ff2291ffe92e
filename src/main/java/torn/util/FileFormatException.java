package torn.util;

/**
 * Exception thrown when a file has invalid format.
 * Format exceptions are thrown when inconsistent data unexpectedly appear
 * when reading a file.
 * @see torn.util.DataFormatException
 */
public class FileFormatException extends Exception {

  private Throwable nested;


  /**
   * Create an empty file format exception.
   */
  public FileFormatException() {
  }


  /**
   * Create a file format exception with a specified message.
   * @param   msg     an exception message
   */
  public FileFormatException(String msg) {
    super(msg);
  }


  /**
   * Create a file format exception with a nested exception.
   * @param   nested  a source exception
   */
  public FileFormatException(Throwable nested) {
    this.nested = nested;
  }


  /**
   * Create a file format exception with nested exception and a specified message.
   * @param   msg     an exception message
   * @param   nested  a source exception
   */
  public FileFormatException(String msg, Throwable nested) {
    super(msg);
    this.nested = nested;
  }


  /**
   * Get a nested exception.
   * @return  a source exception, if set; or <code>null</code>, if no exception is nested
   */
  public Throwable getNestedException() {
    return nested;
  }

}

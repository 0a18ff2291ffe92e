package torn.util;

/**
 * Exception thrown when a stream data cannot be read.
 * Data format exceptions are thrown when inconsistent data unexpectedly
 * appear when reading a binary data file or similar linear data source.
 * @see FileFormatException
 */
public class DataFormatException extends Exception {

  private Throwable nested;


  /**
   * Create an empty data format exception.
   */
  public DataFormatException() {
  }


  /**
   * Create a data format exception with a specified message.
   * @param   msg   an exception message
   */
  public DataFormatException(String msg) {
    super(msg);
  }


  /**
   * Create a data format exception with a nested exception.
   * @param   nested  a source exception
   */
  public DataFormatException(Throwable nested) {
    this.nested = nested;
  }


  /**
   * Create a format exception with nested exception and a specified message.
   * @param   msg     an exception message
   * @param   nested  a source exception
   */
  public DataFormatException(String msg, Throwable nested) {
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

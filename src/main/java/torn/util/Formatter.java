package torn.util;

/**
 * An interface for classes that format objects into strings.
 */
public interface Formatter
{
  /**
   * Create a string representation of a specified object.
   * @param value an object to be formatted
   * @return a given value as a string
   */
  public String format(Object value);
}

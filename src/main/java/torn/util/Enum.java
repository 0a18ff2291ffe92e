package torn.util;

/**
 * A basic class for implementing C-enumerator-like elements.
 * Derived classes should be final, static elements define the
 * enumerator elements.
 * By default, <code>toString</code> returns a text naming the enum's class,
 * this can be overriden by specifying a custom string value in constructor.
 */
public abstract class Enum
{

  /**
   * A value returned with <tt>toString</tt>. Can be <tt>null</tt>.
   */
  private final String stringValue;

  /**
   * Create an <tt>Enum</tt> with no string value.
   * String representation for this enum will be
   * <i>ENUM of class ClassName</i>
   */
  public Enum()
  {
    stringValue = null;
  }

  /**
   * Create an <tt>Enum</tt> with specified string value.
   */
  public Enum(String stringValue)
  {
    this.stringValue = stringValue;    
  }

  /**
   * Returns this enum's string representation, as described in class docs.
   */
  public String toString()
  {
    return
      stringValue != null
      ? stringValue
      : "ENUM of class " + getClass().getName();
  }

}

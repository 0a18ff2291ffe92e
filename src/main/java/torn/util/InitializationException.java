package torn.util;

/**
 * A common class for exceptions thrown during partial or full object initialization,
 * i.e. anyway before returning a usable object.
 */
public class InitializationException
extends Exception
{

  /**
   * Creates an exception that has no message.
   */
  public InitializationException()
  {
  }

  /**
   * Creates an exception with a given message.
   */
  public InitializationException(String message)
  {
    // Exception keeps the message for getMessage(); a null message behaves like the no-argument
    // constructor.
    super(message);
  }

}

package torn.netobjects;

/**
 * Receives the messages and errors of a manager.
 */
public interface Logger {
   void log(Throwable e);

   void log(String message);
}

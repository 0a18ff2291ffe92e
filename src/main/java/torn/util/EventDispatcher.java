package torn.util;

import java.util.EventObject;

/**
 * A class used to dispatch an event to a listener.
 * Classes that fire non-standard events can define their own <tt>EventDispatcher</tt> concrete
 * classes to deliver these events to their listeners.
 */
public abstract class EventDispatcher
{

  /**
   * Dispatch a specified event to a specified listener.
   * @param   listener    a listener of the event
   * @param   event       an event to be fired
   */
  public abstract void dispatchEvent(Object listener, EventObject event);

}

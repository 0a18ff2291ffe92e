package torn.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A PropertyChangeListener helper class.
 * GenericPropertyChangeListener class wraps a specified method of a specified object as a
 * PropertyChangeListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with a PropertyChangeEvent argument.
 * @see GenericListener
 */
public class GenericPropertyChangeListener
extends GenericListener
implements PropertyChangeListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericPropertyChangeListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Invoke the method.
   */
  public void propertyChange(PropertyChangeEvent e)
  {
    invoke(e);
  }

}

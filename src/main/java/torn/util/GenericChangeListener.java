package torn.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener helper class.
 * GenericChangeListener class wraps a specified method of a specified object as a
 * ChangeListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with a ChangeEvent argument.
 * @see GenericListener
 */
public class GenericChangeListener
extends GenericListener
implements ChangeListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericChangeListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Implementation of ChangeListener method: invoke target's method.
   */
  public void stateChanged(ChangeEvent e)
  {
    invoke(e);
  }

}

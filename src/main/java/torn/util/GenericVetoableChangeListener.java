package torn.util;

import javax.swing.event.ChangeEvent;

import torn.dynamic.DynamicInvocationException;
import torn.gui.VetoableChangeListener;

/**
 * A VetoableChangeListener helper class.
 * GenericVetoableChangeListener class wraps a specified method of a specified object as a
 * VetoableChangeListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with a ChangeEvent argument.
 * @see GenericListener
 */
public class GenericVetoableChangeListener
extends GenericListener
implements VetoableChangeListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericVetoableChangeListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Implementation of VetoableChangeListener method: invoke target's method, rethrow
   * a VetoException thrown by it; other invocation failures are rethrown unchanged.
   */
  public void stateChanged(ChangeEvent e)
  throws VetoException
  {
    try
    {
      invoke(e);
    }
    catch (DynamicInvocationException ex)
    {
      Throwable cause = ex.getNestedException();
      if (cause instanceof VetoException)
        throw (VetoException) cause;
      else
        throw ex;
    }
  }

}

package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener helper class.
 * GenericActionListener class wraps a specified method of a specified object as an
 * ActionListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with an ActionEvent argument.
 * @see GenericListener
 */
public class GenericActionListener
extends GenericListener
implements ActionListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericActionListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Implementation of ActionListener method: invoke target's method.
   */
  public void actionPerformed(ActionEvent e)
  {
    invoke(e);
  }

}

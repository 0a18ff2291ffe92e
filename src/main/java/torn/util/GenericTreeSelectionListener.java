package torn.util;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A TreeSelectionListener helper class.
 * GenericTreeSelectionListener class wraps a specified method of a specified object as a
 * TreeSelectionListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with a TreeSelectionEvent argument.
 * @see GenericListener
 */
public class GenericTreeSelectionListener
extends GenericListener
implements TreeSelectionListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericTreeSelectionListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Implementation of TreeSelectionListener method: invoke target's method.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    invoke(e);
  }

}

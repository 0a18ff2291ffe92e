package torn.util;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A ListSelectionListener helper class.
 * GenericListSelectionListener class wraps a specified method of a specified object as a
 * ListSelectionListener implementation. Wrapped method should have no parameters or one parameter,
 * that is compatible with invoking with a ListSelectionEvent argument.
 * @see GenericListener
 */
public class GenericListSelectionListener
extends GenericListener
implements ListSelectionListener
{

  /**
   * Creates a listener for a method of a specified object.
   */
  public GenericListSelectionListener(Object invocationTarget, String methodName)
  {
    super(invocationTarget, methodName);
  }

  /**
   * Implementation of ListSelectionListener method: invoke target's method when selection
   * changed, ignore adjusting events.
   */
  public void valueChanged(ListSelectionEvent e)
  {
    if (e.getValueIsAdjusting()) return;
    invoke(e);
  }

}

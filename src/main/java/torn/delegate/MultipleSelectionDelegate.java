package torn.delegate;

import java.util.Collection;

/** Callback for multiple selections.
 */
public interface MultipleSelectionDelegate  {

  /** Called when given set of objects chosen (selected)
   *  Some of the objects in the set may equal to <code>null</code>.
   */
  public void objectsSelected(Collection set);
}

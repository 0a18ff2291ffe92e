package torn.delegate;

/** Callback for single selections.
 */
public interface SelectionDelegate  {

  /** Called when given object chosen (selected)
   */
  public void objectSelected(Object selectedObject);
}

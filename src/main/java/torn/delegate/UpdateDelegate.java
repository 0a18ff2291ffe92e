package torn.delegate;

/** Callback returning updated value.
  */
public interface UpdateDelegate {

  /** Called when a new value delivered.
    */
  public void valueUpdated(Object newValue);

}

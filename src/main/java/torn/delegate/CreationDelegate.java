package torn.delegate;

/** Callback for creating new objects.
 */
public interface CreationDelegate  {

  /** Called when new object created.
    */
  public void objectCreated(Object newObject);
}

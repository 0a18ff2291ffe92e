package torn.omea.gui.models;

/**
 * This interface should be implemented by any class which wants to be informed by some model
 * about that its objects has been changed. Only already {@link ObjectTransferModel loaded models}
 * can notify listeners of its changes; if the model not yet loaded it should notify its listeners
 * about completion of loading (refreshment) but not about all changes that will be done during loading.
 *
 * <p>This model notifies listeners about any changes which may affect model's content.
 *
 * @param <O> objects which change their state
 */
public interface ObjectChangesListener<O> {
  /**
   * Use this method to mark that an object has been changed and clients must update it.
   * This event and it's content must not be cached by any client.
   * Note that every client should check the object with
   * {@link torn.omea.gui.ObjectSpace#isValid(Object)} before using it.
   *
   * @param object an object which changed and which should be updated
   */
  void objectChanged(O object);

  /**
   * Use this method to mark that all objects need updating; this is usually
   * done after the structure of whole model has been updated (for example,
   * after the new column has been added to the table model). This should not
   * be used to inform clients after updating of plain data (e.g. data in the table).
   * This event and it's content must not be cached by any client.
   */
  void allObjectsChanged();
}

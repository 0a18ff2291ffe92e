package torn.omea.gui.models;

/**
 * This model generates by structure or content changes to be updated remotely.
 * A very good example for using of this model: model that load data from remote service.
 * In some states such models cannot return the actual content to its clients (such as during
 * loading its data) otherwise they can fire a event to inform its clients that data has
 * been loaded (put event {@link ObjectChangesListener#allObjectsChanged()}),
 * so this model also generates an event about transfers.
 * The whole model has two states:
 * <ul>
 *   <li><b>model of structure</b> - only the structure of whole model parameters
 *     (objects and columns for tables)
 *     can be updated;
 *   <li><b>model of content</b> - only the objects's content can be updated (but not objects
 *     themselves).</li>
 * </ul>
 *
 * @see ObjectTransferState
 * @see ObjectTransferListener
 */
public interface ObjectTransferModel {
  /**
   * Returns state of model of content of objects.
   *
   * @return state of model of content of objects
   */
  public ObjectTransferState getObjectTransferState();
  /**
   * Add a listener to a transfer model.
   *
   * @param l listener which should receive event notifications.
   */
  public void addObjectTransferListener(ObjectTransferListener l);
  /**
   * Remove a listener from a transfer model.
   *
   * @param l listener which should not receive event notifications.
   */
  public void removeObjectTransferListener(ObjectTransferListener l);
}

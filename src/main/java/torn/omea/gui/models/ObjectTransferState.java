package torn.omea.gui.models;

/**
 * The state of model of content of objects after current transfer action.
 *
 * @see ObjectTransferModel
 */
public class ObjectTransferState extends torn.util.Enum {
  private ObjectTransferState(String id){
   super(id);
  }
  /**
   * Process of transferes of content of objects in the model is started and at the moment
   * model is not ready to response data by its clients. It should generate an
   * {@link ObjectChangesListener#allObjectsChanged() allObjectsChanged} event to notify
   * about that it has been loaded.
   */
  public final static ObjectTransferState WAITING = new ObjectTransferState("WAITING");
  /**
   * Process of transferes of content of objects in the model is not started yet,
   * so the model will not generate any event about its content.
   */
  public final static ObjectTransferState READY = new ObjectTransferState("READY");
  /**
   * Process of transferes of content of objects in the model is already completed but some errors
   * is appeared and the content loaded is different than whole content; so, the model will generate
   * {@link ObjectChangesListener#allObjectsChanged() allObjectsChanged} event about this.
   */
  public final static ObjectTransferState FAILED = new ObjectTransferState("FAILED");
}

package torn.omea.gui.models;

/**
 * This interface should be implemented by all GUI models because
 * GUI uses objects as a marker for some information on some screen
 * place and every modification of data there should be done by firing of
 * {@link ObjectChangesListener#objectChanged changed} event about these objects.
 * So as far as every GUI model (at least, data model) has some information
 * to be showed on screen its modifications can be traped identically by whole controller.
 *
 * <p> It is very convinient when all objects are immutable but also it is incorrect
 * in our Omea Server case.
 *
 * @param <O> type of objects with which clients should use this model
 * @see javax.swing.event.ListDataListener
 * @see ObjectTransferModel
 */
public interface ObjectChangesModel<O>{

    /**
     * Add a listener to a model.
     *
     * @param l listener which should receive event notifications.
     */
    void addObjectChangesListener(ObjectChangesListener<? super O> l);
    /**
     * Remove a listener from a model.
     *
     * @param l listener which should not receive event notifications.
     */
    void removeObjectChangesListener(ObjectChangesListener<? super O> l);
}

/*
 * Base list model that holds an ObjectSpace fixed at construction and a list of ObjectListListener
 * instances. Subclasses supply the contents and call the protected fire methods when the contents
 * change. Each registered listener then hears of the change with this model as the source.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * Klasa abstrakcyjna Modelu Listy obiektów.
 *
 */
public abstract class AbstractObjectListModel<O> extends ObjectTransferSupport implements ObjectListModel<O> {

  private final ObjectSpace space;

  protected AbstractObjectListModel(ObjectSpace space) {
    this.space = space;
  }

  public ObjectSpace getSpace() {
    return space;
  }

  // ============================================================================================
  //                                       ListModel
  // ============================================================================================

  private final ArrayList<ObjectListListener<? super O>> listeners = new ArrayList<ObjectListListener<? super O>>(2);

  /**
   * Duplicates are not rejected, so a listener added twice is notified twice for each event.
   */
  public void addObjectListListener(ObjectListListener<? super O> listener) {
    listeners.add(listener);
  }

  public void removeObjectListListener(ObjectListListener<? super O> listener) {
    // Removes only the first matching entry, and removing an unregistered listener does nothing.
    listeners.remove(listener);
  }

  protected void fireContentChanged() {
    // The raw listener type lets contentChanged(this) compile without the element-type bound, and
    // the comment line below silences the unchecked warning.
    for(ObjectListListener listener : listeners)
      //noinspection unchecked
      listener.contentChanged(this);
  }

  /**
   * WrappedListModel calls this after the list already holds the object at index, so listeners
   * that read the model see the new state.
   */
  protected void fireObjectInserted(int index, O object) {
    for(ObjectListListener<? super O> listener : listeners)
      listener.objectInserted(this, index, object);
  }

  protected void fireObjectRemoved(int index, O object) {
    for(ObjectListListener<? super O> listener : listeners)
      listener.objectRemoved(this, index, object);
  }

}

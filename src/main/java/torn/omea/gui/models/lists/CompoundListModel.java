/*
 * Presents several list models one after another as a single list. Counts, lookups and indexes are
 * computed by walking the parts in array order and offsetting by the sizes of the earlier parts.
 * The constructor registers this model as a listener on each part and passes each part to
 * useAnotherTransfers. Events from a part are then re-sent to this model's own listeners, with
 * indexes shifted into the combined range.
 */
package torn.omea.gui.models.lists;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;

/**
 * Model listy, która zawiera elemnty składające sie z kilku list.
 *
 */
public class CompoundListModel<E> extends ObjectTransferSupport
	implements ObjectListModel<E>, ObjectListListener<E> {

  
  /**
   * The varargs array is stored as given, not copied, and its order defines the combined index
   * order.
   */
  private final ObjectListModel<? extends E> models[];

  @SuppressWarnings("unchecked")
  public CompoundListModel(ObjectListModel<? extends E> ... models) {
    this.models = models;
    for(ObjectListModel<? extends E> model : models) {
      useAnotherTransfers(model);
      model.addObjectListListener(this);
    }
  }

  // ============================================================================================
  //                                     ObjectListModel
  // ============================================================================================

  public int getObjectCount() {
    // The total is recomputed on every call from the current part sizes.
    int sum=0;
    for(ObjectListModel<? extends E> model : models)
      sum += model.getObjectCount();
    return sum;
  }

  /**
   * With parts of sizes 2 and 3, index 3 skips the first part (3-2=1) and returns element 1 of the
   * second. Index 5 or more runs past every part and gets null.
   */
  public E getObject(int index) {
    for (ObjectListModel<? extends E> model : models) {
      int length = model.getObjectCount();
      if (index < length)
        return model.getObject(index);
      index -= length;
    }
    return null;
  }

  /**
   * Returns the first match in array order, so an object held by two parts is reported at the
   * earlier part's offset.
   */
  public int getIndex(Object object) {
    int before=0;
    for (ObjectListModel<? extends E> model : models) {
      int index = model.getIndex(object);
      if (index!=-1)
        return before+index;
      before += model.getObjectCount();
    }
    return -1;
  }

  private final ArrayList<ObjectListListener<? super E>> listeners = new ArrayList<ObjectListListener<? super E>>(2);

  public void addObjectListListener(ObjectListListener<? super E> listener) {
    listeners.add(listener);
  }

  public void removeObjectListListener(ObjectListListener<? super E> listener) {
    // Unlike the base model, removing a listener that was never added throws instead of doing
    // nothing.
    if (!listeners.remove(listener))
      throw new RuntimeException("Listener has not been registered: "+listener);
  }


  // ============================================================================================
  //                              Implementation of ObjectListListener
  // ============================================================================================

  public void contentChanged(ObjectListModel source) {
    // A whole-content change in any one part is reported as a change of the entire compound list.
    for(ObjectListListener<? super E> listener : listeners)
      listener.contentChanged(this);
  }

  /**
   * The source part is found by identity, and its offset is the sum of the sizes of the parts
   * before it. For example, an insert at 0 in the second part, after a first part of size 2, is
   * reported at 2. Events from a model not in the array are dropped.
   */
  public void objectInserted(ObjectListModel source, int index, E object) {
    int before=0;
    for (ObjectListModel<? extends E> model : models) {
      if (model==source) {
        for(ObjectListListener<? super E> listener : listeners)
          listener.objectInserted(this, before+index, object);
        return;
      }
      before += model.getObjectCount();
    }
  }

  /**
   * Only the parts before the source contribute to the offset, so the reported index does not
   * depend on whether the source has already shrunk.
   */
  public void objectRemoved(ObjectListModel source, int index, E object) {
    int before=0;
    for (ObjectListModel<? extends E> model : models) {
      if (model==source) {
        for(ObjectListListener<? super E> listener : listeners)
          listener.objectRemoved(this, before+index, object);
        return;
      }
      before += model.getObjectCount();
    }
  }


}

/*
 * Relays object-change notifications to every registered listener, but drops a single-object
 * change when the object space reports that object as not valid. Whole-model changes are always
 * relayed.
 */
package torn.omea.gui.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.gui.ObjectSpace;

/**
 * This class supports classes which implements {@link ObjectChangesModel}.
 *
 * @param <O> type for supporting
 */
public class ObjectChangesSupport<O> implements ObjectChangesModel<O>, ObjectChangesListener<Object>
{
  private final ObjectSpace space;

  public ObjectChangesSupport(ObjectSpace space)
  {
    this.space = space;
  }

  /**
   * The copy-on-write list lets a listener add or remove listeners while an event is being
   * dispatched, without a ConcurrentModificationException.
   */
  private final List<ObjectChangesListener<? super O>> listeners =
    new CopyOnWriteArrayList<ObjectChangesListener<? super O>>();

  @Override
  public void addObjectChangesListener(ObjectChangesListener<? super O> l){
    listeners.add(l);
  }
  @Override
  public void removeObjectChangesListener(ObjectChangesListener<? super O> l){
    // Removing a listener that was never added, or was already removed, throws instead of being
    // ignored.
    if(!listeners.remove(l)) throw new RuntimeException("Listener has not been registered: "+l);
  }

  public void objectChanged(Object object){
    if(!space.isValid(object)){
      return;
    }

    // The cast to O is unchecked, so the space validity check above is the only filter on what
    // listeners receive.
    for(ObjectChangesListener<? super O> listener : listeners) listener.objectChanged((O) object);
  }

  public void allObjectsChanged(){
    for(ObjectChangesListener<? super O> listener : listeners) listener.allObjectsChanged();
  }


}

/*
 * Holds selection ChangeListeners for an item-set selector in a ListenerList and lets subclasses
 * notify them through the shared change dispatcher with a ChangeEvent whose source is this
 * selector.
 */
package torn.gui.modules;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

public abstract class AbstractItemSetSelector implements ItemSetSelector {
  protected final ListenerList listenerList = new ListenerList();

  public void addSelectionListener(ChangeListener l) {
    this.listenerList.add(l, ChangeListener.class);
  }

  public void removeSelectionListener(ChangeListener l) {
    this.listenerList.remove(l, ChangeListener.class);
  }

  protected void fireSelectionChanged() {
    this.listenerList.dispatchEvent(
      EventDispatchers.changeEventDispatcher, new ChangeEvent(this)
    );
  }
}

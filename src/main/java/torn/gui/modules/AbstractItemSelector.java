/*
 * Keeps an item selector's two kinds of listeners in one ListenerList, keyed by listener class,
 * and lets subclasses notify them: plain ChangeListeners through the shared change dispatcher, and
 * vetoable ones one by one.
 */
package torn.gui.modules;

import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.gui.VetoableChangeListener;
import torn.util.ListenerList;
import torn.util.VetoException;

public abstract class AbstractItemSelector implements ItemSelector {
  protected final ListenerList listenerList = new ListenerList();

  public AbstractItemSelector() {}

  public void addVetoableItemListener(VetoableChangeListener l) {
    listenerList.add(l, VetoableChangeListener.class);
  }

  public void removeVetoableItemListener(VetoableChangeListener l) {
    listenerList.remove(l, VetoableChangeListener.class);
  }

  public void addItemListener(ChangeListener l) {
    listenerList.add(l, ChangeListener.class);
  }

  public void removeItemListener(ChangeListener l) {
    listenerList.remove(l, ChangeListener.class);
  }

  protected void fireItemChanged() {
    listenerList.dispatchEvent(
      EventDispatchers.changeEventDispatcher, ChangeListener.class,
      new ChangeEvent(this)
    );
  }

  /**
   * Listeners are called in iteration order; the first VetoException ends the loop, skips the
   * remaining listeners and propagates, so the subclass can abandon the change.
   */
  protected void fireVetoableItemChanged() throws VetoException {
    ChangeEvent event = new ChangeEvent(this);
    for (Iterator elements = listenerList.iterator(VetoableChangeListener.class); elements.hasNext(); ) {
      VetoableChangeListener l = (VetoableChangeListener) elements.next();
      l.stateChanged(event);
    }
  }
}

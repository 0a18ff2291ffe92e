/*
 * Stores a single selected item and sends a ChangeEvent to the listeners only when setSelectedItem
 * replaces it with an item that is not equal.
 */
package torn.gui;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.util.ListenerList;

/**
 * Holds one selected item and notifies its listeners when it changes.
 */
public class DefaultItemSelectionModel implements ItemSelectionModel
{
    private final ListenerList listenerList = new ListenerList();
    private Object selectedItem = null;

    public DefaultItemSelectionModel() {
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Object item) {
        // Items are compared with equals, so going from null to null, or to an equal item, fires
        // nothing.
        if (item == null ? selectedItem != null : !item.equals(selectedItem)) {
            selectedItem = item;
            listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
        }
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(l);
    }
}

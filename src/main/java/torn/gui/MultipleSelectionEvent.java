/*
 * Describes one change to a multiple selection as an event with a type code and the affected item.
 * A shared dispatcher routes each event to the listener method that matches its type.
 */
package torn.gui;

import java.util.EventObject;

import torn.util.EventDispatcher;

public class MultipleSelectionEvent extends EventObject {
	public final static int
		ITEM_SELECTED = 1000,
		ITEM_DESELECTED = 1001,
		SELECTION_CHANGED = 1002;
	private final int type;
	private final Object item;

	public MultipleSelectionEvent(Object source, int type, Object item) {
		super(source);
		this.type = type;
		this.item = item;
	}

	public int getType() {
		return type;
	}

	public Object getItem() {
		return item;
	}

	public final static EventDispatcher dispatcher =
		new EventDispatcher() {
			public void dispatchEvent(Object _listener, EventObject _event) {
				MultipleSelectionListener listener = (MultipleSelectionListener) _listener;
				MultipleSelectionEvent event = (MultipleSelectionEvent) _event;
				// A type other than the three constants falls through this switch, so no listener
				// method is called.
				switch( event.getType() ) {
				case MultipleSelectionEvent.ITEM_SELECTED:
					listener.itemSelected(event);
					break;
				case MultipleSelectionEvent.ITEM_DESELECTED:
					listener.itemDeselected(event);
					break;
				case MultipleSelectionEvent.SELECTION_CHANGED:
					listener.selectionChanged(event);
					break;
				}
			}
		};

}

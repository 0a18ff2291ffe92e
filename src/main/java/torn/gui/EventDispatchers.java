/*
 * Holds one shared dispatcher that delivers an event by casting the listener to ChangeListener and
 * the event to ChangeEvent; other types fail with ClassCastException.
 */
package torn.gui;

import java.util.EventObject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.util.EventDispatcher;

/**
 * Dispatchers of the standard Swing events.
 */
public final class EventDispatchers {

    private EventDispatchers() {
    }

    public static final EventDispatcher changeEventDispatcher = new EventDispatcher() {
        public void dispatchEvent(Object listener, EventObject event) {
            ((ChangeListener)listener).stateChanged((ChangeEvent)event);
        }
    };
}

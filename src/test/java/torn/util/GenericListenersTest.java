/*
 * Exercises the Generic*Listener adapters, which turn an event into a call to a named method on a
 * target. It also covers ListenerList, which stores each listener under the class it was added
 * with and dispatches through an EventDispatcher to all listeners or to those of one class.
 */
package torn.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeSelectionEvent;

import org.junit.jupiter.api.Test;

import torn.gui.EventDispatchers;

public class GenericListenersTest {

    /**
     * calls records each invocation in order: the method name, or the simple class name of the
     * event received.
     */
    public static class Target {
        public final List calls = new ArrayList();
        /**
         * clicked takes no event and changed takes an EventObject; the expected calls show the
         * adapters invoke either form.
         */
        public void clicked() { calls.add("clicked"); }
        public void changed(EventObject e) { calls.add(e.getClass().getSimpleName()); }
        /**
         * Lets the tests confirm that the vetoable adapter passes the target's exception on.
         */
        public void veto() throws VetoException { throw new VetoException("no"); }
    }

    @Test
    void listenersCallTheirMethodByName() throws Exception {
        Target target = new Target();
        new GenericActionListener(target, "clicked").actionPerformed(new ActionEvent(this, 0, "x"));
        new GenericChangeListener(target, "changed").stateChanged(new ChangeEvent(this));
        new GenericListSelectionListener(target, "changed").valueChanged(new ListSelectionEvent(this, 0, 0, false));
        new GenericPropertyChangeListener(target, "clicked").propertyChange(new PropertyChangeEvent(this, "p", 1, 2));
        new GenericTreeSelectionListener(target, "changed").valueChanged(new TreeSelectionEvent(this, null, false, null, null));
        new GenericVetoableChangeListener(target, "changed").stateChanged(new ChangeEvent(this));
        assertEquals(java.util.Arrays.asList("clicked", "ChangeEvent", "ListSelectionEvent", "clicked", "TreeSelectionEvent",
                "ChangeEvent"), target.calls);
        // The VetoException thrown by the target reaches the caller of stateChanged unwrapped.
        assertThrows(VetoException.class, () -> new GenericVetoableChangeListener(target, "veto").stateChanged(new ChangeEvent(this)));
    }

    @Test
    void listenerListDispatchesChangeEvents() {
        final List heard = new ArrayList();
        ListenerList listeners = new ListenerList();
        ChangeListener any = e -> heard.add("any");
        // Added without a class, this listener is reached by the unfiltered dispatch but not by
        // the one filtered to ChangeListener.class.
        listeners.add(any);
        listeners.add((ChangeListener) e -> heard.add("change"), ChangeListener.class);
        listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
        listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, ChangeListener.class, new ChangeEvent(this));
        listeners.remove(any);
        listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, new ChangeEvent(this));
        assertEquals(java.util.Arrays.asList("any", "change", "change", "change"), heard);

        ChangeListener twice = e -> heard.add("twice");
        // The same listener under two classes makes two entries. Removing it under one class
        // leaves the other, and the EventListener.class dispatch reaches only listeners added
        // under exactly that class.
        listeners.add(twice, ChangeListener.class);
        listeners.add(twice, java.util.EventListener.class);
        listeners.remove(twice, ChangeListener.class);
        heard.clear();
        listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, ChangeListener.class, new ChangeEvent(this));
        assertEquals(java.util.Arrays.asList("change"), heard);
        listeners.dispatchEvent(EventDispatchers.changeEventDispatcher, java.util.EventListener.class, new ChangeEvent(this));
        assertEquals(java.util.Arrays.asList("change", "twice"), heard);
    }
}

/*
 * Tests the listener support of AbstractItemSelector and AbstractItemSetSelector through two
 * minimal subclasses that share one event list. Vetoable listeners may refuse a new item, plain
 * item listeners hear only accepted changes, and selection listeners hear each new set, so the
 * list ends as [a, 2].
 */
package torn.gui.modules;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import torn.util.VetoException;

/** Bases of item selectors: vetoable and plain change notification. */
class SelectorsTest {

    static class Selector extends AbstractItemSelector {
        Object item;

        public Object getSelectedItem() { return item; }

        /**
         * The new item is stored before the vetoable listeners run so they can read it; on a veto
         * the old item is restored and the plain listeners are never told.
         */
        public void setSelectedItem(Object newItem) {
            Object old = item;
            item = newItem;
            try {
                fireVetoableItemChanged();
            } catch (VetoException ex) {
                item = old;
                return;
            }
            // Reached only when no vetoable listener threw.
            fireItemChanged();
        }

        public Component getPane() { return null; }
    }

    static class SetSelector extends AbstractItemSetSelector {
        Object[] items = new Object[0];

        public Object[] getSelectedItems() { return items; }

        public void setSelectedItems(Object[] newItems) { items = newItems; fireSelectionChanged(); }

        public boolean isSelectionEmpty() { return items.length == 0; }

        public boolean isItemSelected(Object item) { return false; }

        public Component getPane() { return null; }
    }

    @Test
    void listenersAreToldAndMayVeto() {
        List<Object> events = new ArrayList<>();
        Selector selector = new Selector();
        selector.addItemListener(e -> events.add(selector.getSelectedItem()));
        selector.addVetoableItemListener(e -> {
            if ("forbidden".equals(selector.getSelectedItem()))
                throw new VetoException("no");
        });
        // Accepted, so the item listener records a.
        selector.setSelectedItem("a");
        // Vetoed: the item goes back to a and nothing is recorded.
        selector.setSelectedItem("forbidden");
        assertEquals("a", selector.getSelectedItem());

        SetSelector setSelector = new SetSelector();
        setSelector.addSelectionListener(e -> events.add(setSelector.getSelectedItems().length));
        setSelector.setSelectedItems(new Object[] {"x", "y"});
        // a from the item listener, then 2, the length of the new set {x, y}, from the selection
        // listener.
        assertEquals("[a, 2]", events.toString());
    }
}

/*
 * Installs HookedEventManager, registers a hook that stops dispatch of any event whose parameter
 * string mentions "Blocked", and routes exceptions thrown on the event thread to a hook that
 * records their messages. A runnable that throws is queued before one marked Blocked; the test
 * waits for the exception message and then for an empty Swing.run, which is queued after the
 * blocked runnable. The finally block removes both hooks and uninstalls, so later tests get the
 * ordinary event queue.
 */
package torn.gui.event;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.event.InvocationEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import torn.gui.Swing;

/** AWT event hooks and the handler of exceptions thrown on the event thread. */
class HookedEventManagerTest {

    @Test
    void hooksSeeAndFilterEventsAndCatchExceptions() throws Exception {
        List<Object> seen = new CopyOnWriteArrayList<>();
        EventHook hook = new EventHook() {
            public boolean eventPosted(AWTEvent ev) {
                return true;
            }

            public boolean eventDispatched(AWTEvent ev) {
                if (ev instanceof InvocationEvent)
                    seen.add("dispatched");
                // An InvocationEvent's parameter string includes its runnable's toString, so
                // returning false here keeps the Blocked runnable from running.
                return !ev.paramString().contains("Blocked");
            }
        };
        Runnable blocked = new Runnable() {
            public void run() { seen.add("ran"); }
            public String toString() { return "Blocked"; }
        };
        HookedEventManager.install();
        try {
            HookedEventManager.registerEventHook(hook);
            HookedEventManager.setUnhandledExceptionHook(th -> seen.add(th.getMessage()));
            SwingUtilities.invokeLater(() -> { throw new IllegalStateException("boom"); });
            SwingUtilities.invokeLater(blocked);
            Swing.waitFor(() -> seen.contains("boom"));
            // This empty task is queued behind the blocked runnable, so once it returns the
            // blocked event has been handled and ran must be absent.
            Swing.run(() -> { });
            assertFalse(seen.contains("ran"));
            assertTrue(HookedEventManager.isInstalled());
        } finally {
            HookedEventManager.removeEventHook(hook);
            HookedEventManager.setUnhandledExceptionHook(null);
            HookedEventManager.uninstall();
        }
        assertFalse(HookedEventManager.isInstalled());
    }
}

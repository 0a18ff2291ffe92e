/*
 * These tests run a sleeping task under a ProcessMonitor and record what happens in an events
 * list. A latch is released by the action given to runWhenMonitoringDone. A 60-second task
 * outlasts a 50 ms monitor, so the WaitDialog appears, and its button stops the task. A 10 ms task
 * under a 2000 ms monitor finishes with no dialog.
 */
package torn.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import torn.gui.Swing;
import torn.stdframe.WaitDialog;

/** A long task under a ProcessMonitor and its WaitDialog (Thread.stop: JDK 17, not 20 on). */
class ProcessMonitorTest {
    /**
     * Synchronized because both the task's thread and the after-action add to the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final CountDownLatch done = new CountDownLatch(1);

    @AfterEach
    void closeWindows() throws Exception {
        Swing.disposeAll();
    }

    ProcessMonitor monitor(int ms, long taskMs) {
        ProcessMonitor monitor = new ProcessMonitor(ms, () -> {
            try {
                Thread.sleep(taskMs);
                events.add("task done");
            } catch (InterruptedException ex) {
            } catch (ThreadDeath death) {
                events.add("task stopped");
                // The ThreadDeath is rethrown so the stopped thread still ends once the event is
                // recorded.
                throw death;
            }
        });
        monitor.runWhenMonitoringDone(() -> {
            events.add("after");
            done.countDown();
        });
        return monitor;
    }

    @Test
    void stopInTheWaitDialogEndsTheTask() throws Exception {
        monitor(50, 60000).start();
        Swing.waitFor(() -> LoginProcessTest.shown(WaitDialog.class) != null);
        WaitDialog dialog = Swing.window(WaitDialog.class);
        assertEquals("Please wait", Swing.call(dialog::getTitle));
        // Clicks the first JButton found in the dialog, which stops the task.
        Swing.run(() -> Swing.find(dialog, JButton.class).doClick());
        assertTrue(done.await(5, TimeUnit.SECONDS));
        Swing.waitFor(() -> !dialog.isShowing());
        // "task stopped" may be added after the latch opens, so the test waits for both events and
        // checks them without assuming an order.
        Swing.waitFor(() -> events.size() == 2);
        assertTrue(events.contains("task stopped") && events.contains("after"), events.toString());
    }

    @Test
    void aShortTaskShowsNoDialogAndTheActionRunsAfterIt() throws Exception {
        monitor(2000, 10).start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // With no stop, the order is fixed: the task finishes, then the action runs.
        assertEquals("[task done, after]", events.toString());
        assertEquals(null, Swing.window(WaitDialog.class));
    }
}

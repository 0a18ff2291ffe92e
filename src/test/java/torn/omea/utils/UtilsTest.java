/*
 * Exercises three utilities. BackgroundProcess is a daemon thread that loops until cancelled, and
 * after cancellation it drops GUI tasks given to executeGUI_ifNotCancelled but still runs those
 * given to executeGUI_anyway. DebugUtils pairs a concurrent-modification lock token with a check
 * against it. OmeaLogger records, captured by one handler attached to two loggers, are checked for
 * their bundle lookup, thrown cause and arrival order.
 */
package torn.omea.utils;

import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.models.ObjectTransferSupport;

import static org.junit.jupiter.api.Assertions.*;

/** Background processes, debug checks and the OMEA logs. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UtilsTest {

    @Test
    void backgroundProcessRunsUntilCancelled() throws Exception {
        // Lets the test thread wait until the process's first GUI task has run, so cancel is never
        // called before the process is under way.
        final CountDownLatch started = new CountDownLatch(1);
        // Written on the event dispatch thread and read on the test thread, so it needs a
        // thread-safe list.
        final List<String> shown = new CopyOnWriteArrayList<String>();
        BackgroundProcess process = new BackgroundProcess("counting") {
            public void performProcess() throws CanceledException {
                // Queued before any cancel, so the test expects it to run and record "running".
                executeGUI_ifNotCancelled(() -> {
                    shown.add("running");
                    started.countDown();
                });
                // performProcess can only end by throwing CanceledException, so the loop polls
                // isCanceled and yields to avoid starving other threads.
                while (true) {
                    if (isCanceled())
                        throw new CanceledException();
                    Thread.yield();
                }
            }
        };
        assertTrue(process.isDaemon());
        process.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        process.cancel();
        // The join is bounded, so a process that ignores cancel fails the isAlive assertion
        // instead of hanging the test.
        process.join(10000);
        assertFalse(process.isAlive());
        // Both calls come after cancellation: the test expects the first task to be dropped and
        // the executeGUI_anyway task to run regardless.
        process.executeGUI_ifNotCancelled(() -> shown.add("cancelled"));
        process.executeGUI_anyway(() -> shown.add("anyway"));
        // An empty task posted with invokeAndWait returns only after the earlier queued
        // event-thread tasks have run, so the list is complete before the assertion.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(Arrays.asList("running", "anyway"), shown);
    }

    @Test
    void debugChecksFindConcurrentModifications() {
        assertEquals(DebugUtils.DebugMode.NONE, DebugUtils.getDebugMode());
        // Even with debug mode NONE, a check against the token from concurrentModificationLock is
        // expected to throw, while the value returned by unlock passes the check.
        Object lock = DebugUtils.concurrentModificationLock();
        assertThrows(ConcurrentModificationException.class, () -> DebugUtils.concurrentModificationCheck(lock));
        DebugUtils.concurrentModificationCheck(DebugUtils.concurrentModificationUnlock());
    }

    @Test
    void logsUseTheOmeaBundle() throws Exception {
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        // One handler collects records from both loggers into a single list in arrival order.
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        Logger root = OmeaLogger.getLogger("torn.omea");
        root.addHandler(handler);
        Logger.getLogger("feedback.torn.omea").addHandler(handler);
        // The loggers are global, so the handler is removed even on failure to keep later tests
        // from feeding this list.
        try {
            ObjectTransferSupport model = new ObjectTransferSupport();
            // Routes the model's transfer errors into the log; the next line raises one.
            OmeaLogger.showTransferErrors(new JLabel(), model);
            model.transferError(new OmeaException("lost"));
            // Called from the test thread rather than the event thread, which yields the expected
            // second record.
            DebugUtils.eventDispatchThreadCheck();
        } finally {
            root.removeHandler(handler);
            Logger.getLogger("feedback.torn.omea").removeHandler(handler);
        }
        // Expected order: the transfer error first, then the dispatch-thread warning.
        assertEquals(2, records.size());
        LogRecord error = records.get(0);
        // The record's message is a key into its resource bundle, not the displayed text.
        assertEquals("Object transfer failed", error.getResourceBundle().getString(error.getMessage()));
        assertEquals("lost", error.getThrown().getMessage());
        assertEquals("Not a dispatch thread", records.get(1).getMessage());
        // The same name gives back the same logger instance.
        assertSame(root, OmeaLogger.getLogger("torn.omea"));
    }
}

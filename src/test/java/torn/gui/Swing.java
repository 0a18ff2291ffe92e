/*
 * Test helpers run code on the event dispatch thread and hand its result or failure back to the
 * calling thread, poll a condition, and look up windows and components. call does the thread hop,
 * and run, waitFor, window and disposeAll all go through it.
 */
package torn.gui;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/** Test helpers: run code on the event thread, wait, find components. */
public final class Swing {

    private Swing() {
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so test lambdas can call throwing
     * helpers.
     */
    public interface Block {
        void run() throws Exception;
    }

    public static <T> T call(Callable<T> task) throws Exception {
        // On the event thread the task runs directly, because invokeAndWait cannot be called from
        // that thread.
        if (SwingUtilities.isEventDispatchThread())
            return task.call();
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Any Throwable is caught inside the event-thread task and rethrown on the caller's
        // thread, so an assertion failure inside a block still fails the test. Errors such as
        // AssertionError are rethrown as Error, everything else as Exception.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Throwable ex) {
                failure.set(ex);
            }
        });
        if (failure.get() instanceof Error)
            throw (Error)failure.get();
        if (failure.get() != null)
            throw (Exception)failure.get();
        return result.get();
    }

    public static void run(Block block) throws Exception {
        call(() -> { block.run(); return null; });
    }

    /** Waits up to 10 s until the condition, read on the event thread, holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 polls with a 50 ms pause give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            if (call(condition))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met");
    }

    /** The first showing window of the class, or null. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        return call(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            return null;
        });
    }

    /** The first component of the class under the container (itself included), or null. */
    public static <T extends Component> T find(Component root, Class<T> type) {
        // Searches depth-first, in pre-order. It does not switch threads, so callers should
        // already be on the event thread.
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof Container)
            for (Component c : ((Container)root).getComponents()) {
                T found = find(c, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Disposes every window the runtime knows, hidden ones included.
     */
    public static void disposeAll() throws Exception {
        run(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }
}

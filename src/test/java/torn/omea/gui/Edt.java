package torn.omea.gui;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.function.ThrowingSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** Runs test code on the Swing event thread, where the omea gui models live. */
public class Edt {

    @SuppressWarnings("unchecked")
    public static <T> T call(final ThrowingSupplier<T> code) throws Exception {
        final Object[] result = {null};
        final Throwable[] failure = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = code.get();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        if (failure[0] instanceof Error)
            throw (Error)failure[0];
        if (failure[0] instanceof Exception)
            throw (Exception)failure[0];
        return (T)result[0];
    }

    public static void run(final Executable code) throws Exception {
        call(() -> {
            code.execute();
            return null;
        });
    }

    /** Waits until what is queued on the event thread has run. */
    public static void flush() throws Exception {
        run(() -> { });
    }

    /** Checks the condition on the event thread until it holds, for at most 10 s. */
    public static void await(ThrowingSupplier<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (call(condition))
                return;
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }
}

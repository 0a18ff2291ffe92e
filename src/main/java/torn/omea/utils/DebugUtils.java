package torn.omea.utils;

import java.util.ConcurrentModificationException;

import javax.swing.SwingUtilities;

/**
 * Contains simple set of assist methods trying to detect common programming
 * errors like <b>concurrent modifications</b> or <b>swing calls</b> outside
 * the Event dispatch thread.
 *
 * The debug mode is selected by the -Ddebug property. If this property
 * is set to 'yes' or 'true' or 'CONSOLE_FEEDBACK', the mode is CONSOLE_FEEDBACK.
 * If it is set to 'FEEDBACK', the mode is FEEDBACK. Otherwise debugging is
 * disabled.
 */

public class DebugUtils {

    public static enum DebugMode {
        CONSOLE_FEEDBACK, FEEDBACK, NONE;
    }

    private static DebugMode debugMode;

    static {
        final String debug = System.getProperty("debug");

        if ("yes".equals(debug) || "true".equals(debug)
                || DebugMode.CONSOLE_FEEDBACK.name().equals(debug)) {
            debugMode = DebugMode.CONSOLE_FEEDBACK;
        } else if (DebugMode.FEEDBACK.name().equals(debug)) {
            debugMode = DebugMode.FEEDBACK;
        } else {
            debugMode = DebugMode.NONE;
        }
    }

    public static DebugMode getDebugMode() {
        return debugMode;
    }

    public static boolean isDebugEnabled() {
        return debugMode != DebugMode.NONE;
    }

    /**
     * This service is designed purely to check the concurrency of the modifications, so is
     * supposed, that the modificator operates strictly within the one thread and surrounds
     * all checked operations with the calls:
     *
     * <pre>
     *   DebugUtils.concurrentModificationCheck(lock);
     *   lock = DebugUtils.concurrentModificationLock();
     *   <member operations>
     *   lock = DebugUtils.concurrentModificationUnlock();
     * </pre>
     *
     * In debug mode the lock value is a ConcurrentModificationException holding the stack
     * of the locking call. If a non-null lock is detected by the check, we know, that the
     * checked operations were performed concurrently.
     */
    private static final Object concurrentModificationSupportStaticLock = new Object();
    public static Object concurrentModificationLock() {
        return isDebugEnabled() ? new ConcurrentModificationException("ConcurrentModificationSupportDebugException")
            : concurrentModificationSupportStaticLock;
    }

    public static Object concurrentModificationUnlock() {
        return null;
    }

    /**
     * Checks, that the given lock is null. If it is not, a ConcurrentModificationException
     * is thrown. In debug mode, the first stack frame differing from the stack of the
     * locking call is marked in the thrown exception.
     */
    public static void concurrentModificationCheck(Object value) {
        if (value == null) {
            return;
        }

        if (!isDebugEnabled()) {
            throw new ConcurrentModificationException();
        }

        // attempt to detect real error place in the source code...
        ConcurrentModificationException lowerException = (ConcurrentModificationException) value;
        ConcurrentModificationException upperException = new ConcurrentModificationException("ConcurrentModificationSupportDebugException");

        StackTraceElement[] lowerStackTrace = lowerException.getStackTrace();
        StackTraceElement[] upperStackTrace = upperException.getStackTrace();

        final int maxSharedSize = Math.min(lowerStackTrace.length, upperStackTrace.length);

        int currentSharedSize = 0;
        for(; currentSharedSize < maxSharedSize; ++currentSharedSize) {
            StackTraceElement lowerElement = lowerStackTrace[lowerStackTrace.length - 1 - currentSharedSize];
            StackTraceElement upperElement = upperStackTrace[upperStackTrace.length - 1 - currentSharedSize];
            if (!lowerElement.equals(upperElement)) {
                break;
            }
        }

        if (currentSharedSize > 0) {
            StackTraceElement elementToSwap = upperStackTrace[upperStackTrace.length - 1 - currentSharedSize];

            elementToSwap = new StackTraceElement(elementToSwap.getClassName(), "______" + elementToSwap.getMethodName() + "_______",
                    elementToSwap.getFileName(), elementToSwap.getLineNumber());

            upperStackTrace[upperStackTrace.length - 1 - currentSharedSize] = elementToSwap;
            upperException.setStackTrace(upperStackTrace);
        }

        throw upperException;
    }

    /**
     * This assists method allows find more easily error in the real outside source
     * (Java source files), because the check doesn't occur inside the Swing native
     * method but in our code.
     *
     * If the method is execuded outside the Event dispatch thread, a dump stack
     * is reported through the feedback logger.
     */
    public static void eventDispatchThreadCheck() {
        if (!SwingUtilities.isEventDispatchThread()) {
            OmeaLogger.feedbackNotify("Not a dispatch thread", new Throwable("Dump stack"));
        }
    }
}

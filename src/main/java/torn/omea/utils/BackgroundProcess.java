/*
 * Runs a subclass's performProcess on a daemon thread at slightly lower priority than its creator.
 * A synchronized cancel flag can be set from any thread, and GUI work is queued onto the Swing
 * event thread either unconditionally or only while not canceled.
 */
package torn.omea.utils;

import javax.swing.SwingUtilities;

/**
 * Object base for backgrounded and cancelable processes. The performProcess() method
 * must be implemented by subclasses to provide the thread run code.
 */
public abstract class BackgroundProcess extends TraceableThread {

    public static class CanceledException extends Exception {
    }

    public BackgroundProcess(String name) {
        super(name);
        setDaemon(true);
        int currentPriority = Thread.currentThread().getPriority();
        // Drops one step below the creating thread but not under 1, the lowest Java priority: a
        // creator at 5 gives 4, one at 1 stays 1.
        setPriority(currentPriority == 1 ? currentPriority : currentPriority - 1);
    }

    public void run() {
        try {
            performProcess();
        }
        catch (CanceledException e) {
            /* ignored */
        }
    }

    private boolean canceled = false;

    public synchronized void cancel() {
        canceled = true;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * The flag is checked before queuing and again on the event thread, because cancel may arrive
     * between the two.
     */
    public void executeGUI_ifNotCancelled(final Runnable code) {
        if (!isCanceled()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!isCanceled()) {
                        code.run();
                    }
                }
            });
        }
    }

    public void executeGUI_anyway(final Runnable code) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                code.run();
            }
        });
    }

    public abstract void performProcess() throws CanceledException;


}

package torn.editor.common;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Simple wrapper for pending things.
 * <p>It is mostly suited so that the same task which should be invoked
 * later is not initialized multiple times.
 * <p>It depends on SwingUtilities to execute the task on Swing thread.
 */
public class PendingTasks {
    
    /** List of registered tasks to execute. */
    private static final ArrayList tasks = new ArrayList();
    
    /** If swingUtilities are invoked later. */
    private static boolean isPending = false;
    
    /** Extra runnable to execute all the pending tasks. */
    private static final Runnable runTasks = new Runnable() {
        public void run() {
            Object[] tasks = PendingTasks.tasks.toArray();
            isPending = false;
            for (int i = 0; i < tasks.length; i++) {
                Runnable task = (Runnable)tasks[i];
                task.run();
                PendingTasks.tasks.remove(task);
            }
        }
    };
    
    /**
     * Add a task to be run on Swing thread using
     * SwingUtilities.invokeLater().
     * @param r this will be actually run on Swing thread using
     * one dummy runTasks() runnable (common to all tasks).
     */
    public static void invokeLater(Runnable r) {
        if (!tasks.contains(r)) {
            tasks.add(r);
            if (!isPending) {
                SwingUtilities.invokeLater(runTasks);
                isPending = true;
            }
        }
    }
    
    /** Check whether the given runnable is pending to be executed. */
    public static boolean isPending(Runnable r) {
        return tasks.contains(r);
    }
    
}

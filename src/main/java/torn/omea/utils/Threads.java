package torn.omea.utils;

/**
 * Starts tasks on their own threads.
 */
public final class Threads {

    private Threads() {
    }

    /**
     * Starts a task on a new thread.
     *
     * @param name   the thread name.
     * @param daemon whether the thread is a daemon thread.
     * @param task   the task to run.
     * @return the started thread.
     */
    public static Thread startAsynchronous(String name, boolean daemon, final Runnable task) {
        Thread thread = new TraceableThread(name) {
            public void run() {
                task.run();
            }
        };
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

    public static Thread startAsynchronous(boolean daemon, Runnable task) {
        return startAsynchronous("Asynchronous task", daemon, task);
    }
}

package torn.omea.utils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Gathers the objects added to it and, a given time after the first of them was added,
 * hands them all together to its task on a background thread.
 */
public class TimeoutExecutor {

    public interface Task {
        void performObjects(Collection objects) throws Throwable;
    }

    private final int timeout;
    private final Task task;
    private Collection objects = null;

    public TimeoutExecutor(int timeout, Task task) {
        this.timeout = timeout;
        this.task = task;
    }

    public synchronized void addObject(Object object) {
        if (objects == null) {
            objects = new ArrayList();
            Threads.startAsynchronous("Timeout executor", true, new Runnable() {
                public void run() {
                    performObjects();
                }
            });
        }
        objects.add(object);
    }

    private void performObjects() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            /* perform now */
        }
        Collection batch;
        synchronized (this) {
            batch = objects;
            objects = null;
        }
        try {
            task.performObjects(batch);
        } catch (Throwable e) {
            OmeaLogger.feedback("Timeout executor task failed", e);
        }
    }
}

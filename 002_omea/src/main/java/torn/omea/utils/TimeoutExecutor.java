/*
 * The first addObject of a batch makes the pending set and starts a daemon thread. That thread
 * sleeps for the delay, then takes the set under the executor's lock. Objects added in the
 * meantime join that batch.
 */
package torn.omea.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;

/**
 * Collects objects and hands them in one batch to its task, on a background thread,
 * the given delay after the first object of the batch was added.
 */
public class TimeoutExecutor {
    public interface Task {
        void performObjects(Collection objects) throws Throwable;
    }

    private final int delay;
    private final Task task;
    /**
     * This is null between batches, and the LinkedHashSet keeps insertion order and drops
     * duplicates.
     */
    private Collection pending = null;

    public TimeoutExecutor(int delay, Task task) {
        this.delay = delay;
        this.task = task;
    }

    public synchronized void addObject(Object object) {
        if (pending == null) {
            pending = new LinkedHashSet();
            Threads.startAsynchronous("Timeout executor", true, new Runnable() {
                public void run() {
                    try {
                        // An interrupt only cuts the wait short; the batch is still handed over.
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    Collection objects;
                    synchronized (TimeoutExecutor.this) {
                        objects = pending;
                        pending = null;
                    }
                    try {
                        // The task runs outside the lock, so a new add can start the next batch
                        // meanwhile. Any failure is logged, not passed on.
                        task.performObjects(objects);
                    } catch (Throwable e) {
                        OmeaLogger.getLogger("torn.omea.utils").log(Level.SEVERE, "Timeout executor task failed", e);
                    }
                }
            });
        }
        pending.add(object);
    }
}

package palio;

import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * The tasks of an instance (P_TASKS): each active task runs its object, as page code runs, from its START_DATE
 * every PERIOD milliseconds, one run at a time. The table is read again every second, so a task changed, added or
 * deactivated is picked up while the instance runs.
 */
public final class Scheduler {
    private final Instance instance;
    // task ID -> {Date start, BigDecimal period, Long next run}
    private final HashMap plans = new HashMap();
    // task ID -> the SchedulerJob running it
    private final HashMap jobs = new HashMap();

    public Scheduler(Instance instance) {
        this.instance = instance;
        PalioServer.registerMethod(this, "check", instance, 1000L);
    }

    /** Starts the tasks whose time has come. */
    private void check() throws PalioException {
        long now = System.currentTimeMillis();
        HashSet active = new HashSet();
        for (Iterator rows = instance.getPalioConnector().read(
                "select ID, START_DATE, PERIOD, OBJECT_ID from P_TASKS where ACTIVE = 'Y'").iterator(); rows.hasNext();) {
            Object[] task = (Object[]) rows.next();
            Long id = (Long) task[0];
            BigDecimal period = task[2] == null ? null : new BigDecimal(task[2].toString());
            if (period == null || period.signum() <= 0 || task[3] == null) continue;
            active.add(id);
            Object[] plan = (Object[]) plans.get(id);
            if (plan == null || !period.equals(plan[1]) || !Objects.equals(task[1], plan[0])) {
                plan = new Object[]{task[1], period, Long.valueOf(task[1] != null ? ((Date) task[1]).getTime() : now)};
                plans.put(id, plan);
            }
            long next = ((Long) plan[2]).longValue();
            if (next > now) continue;
            long step = period.longValue();
            plan[2] = Long.valueOf(next + ((now - next) / step + 1) * step);
            synchronized (jobs) {
                if (!jobs.containsKey(id)) {
                    SchedulerJob job = new SchedulerJob(id, (Long) task[3]);
                    jobs.put(id, job);
                    job.start();
                }
            }
        }
        plans.keySet().retainAll(active);
    }

    /** {Thread.State, StackTraceElement[]} of the task's run in progress, or null when it is idle. */
    public Object[] getState(Long taskID) {
        synchronized (jobs) {
            Thread job = (Thread) jobs.get(taskID);
            return job == null ? null : new Object[]{job.getState(), job.getStackTrace()};
        }
    }

    /** Ends the task's run in progress; the task runs again at its next time. */
    public void stop(Long taskID) {
        synchronized (jobs) {
            Thread job = (Thread) jobs.get(taskID);
            if (job != null) job.interrupt();
        }
    }

    /** Ends every run in progress (the instance stops). */
    public void close() {
        synchronized (jobs) {
            for (Iterator i = jobs.values().iterator(); i.hasNext();) {
                ((Thread) i.next()).interrupt();
            }
        }
    }

    /** One run of a task: its object executed under a Current of client type "scheduler". */
    private final class SchedulerJob extends Thread {
        private final Long taskID;
        private final Long objectID;

        SchedulerJob(Long taskID, Long objectID) {
            super("jPALIO - " + instance.getName() + " - Task " + taskID);
            setDaemon(true);
            this.taskID = taskID;
            this.objectID = objectID;
        }

        public void run() {
            Current current = new Current(instance);
            current.setWriter(new PrintWriter(Writer.nullWriter()));
            Instance.setCurrent(current);
            try {
                instance.getObject(objectID).execute(null);
            } catch (Throwable e) {
                Logger.error(instance, "Task " + taskID + " (object " + objectID + ") failed", e);
            } finally {
                instance.clearThreadResources();
                synchronized (jobs) {
                    jobs.remove(taskID);
                }
            }
        }
    }
}

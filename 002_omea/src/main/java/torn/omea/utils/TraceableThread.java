/*
 * A Thread subclass that records which thread built it and where, so traceThreads can print the
 * current stack followed by the creation stack of each ancestor TraceableThread. Every constructor
 * gives Thread a RunnableHolder instead of the real target and plugs the target in once super
 * returns; the holder logs at FINE when the thread's body starts and ends. The holder travels from
 * its constructor to setRunnableToHolder through a ThreadLocal of the constructing thread, so
 * those two calls must run in that order on that thread.
 */
package torn.omea.utils;

import java.util.logging.Level;

/**
 * Traceable thread. To be used for debugging our system. Supports tracing of thread creator.
 * To get full thread create sequence use {@link #traceThreads()} in the place where it is not clear
 * what is called and from where.
 */
@SuppressWarnings({"ForeignDeclarations"})
public class TraceableThread extends Thread {
    private final TraceableThread creator;
    private final Exception creatorStackTrace;

    private static Exception createStackTrace() {
        // When called from a constructor this runs on the creating thread, so the trace and the
        // name describe the creation site, not the new thread.
        return new Exception("Thread " + Thread.currentThread().getName() + " stack trace");
    }
    
    /**
     * Indirection needed to log start and end of every thread
     */
    private static class RunnableHolder implements Runnable {
        private Runnable runnable = null;

        /**
         * Runs inside the super(...) argument, before the TraceableThread exists as an object, so
         * it can only publish itself through the ThreadLocal.
         */
        public RunnableHolder() {
            holders.set(this);
        }

        public void setRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            OmeaLogger.getLogger("torn.omea.utils").
                log(Level.FINE, "Started new thread " +  Thread.currentThread().getName());
            try {
                // The finally logs the end even when the body throws.
                runnable.run();
            } finally {
                OmeaLogger.getLogger("torn.omea.utils").
                    log(Level.FINE, "Finishing thread " +  Thread.currentThread().getName());
            }
        }
    }

    // Holds at most one RunnableHolder, between a holder's construction and the matching
    // setRunnableToHolder call on the same thread.
    private static final ThreadLocal holders = new ThreadLocal();

    private static void setRunnableToHolder(Runnable runnable) {
        RunnableHolder holder = (RunnableHolder) holders.get();
        // Cleared at once so a later constructor cannot pick up this holder.
        holders.set(null);
        assert holder != null;
        holder.setRunnable(runnable);
    }

    public TraceableThread() {
        super(new RunnableHolder());
        // Without a target, the holder calls this thread's own run method.
        setRunnableToHolder(this);
        // currentThread here is the thread running the constructor; creator stays null when that
        // thread is not a TraceableThread, which ends the chain.
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }
    
    public TraceableThread(Runnable target) {
        super(new RunnableHolder());
        setRunnableToHolder(target);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(ThreadGroup group, Runnable target) {
        super(group, new RunnableHolder());
        setRunnableToHolder(target);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(String name) {
        super(new RunnableHolder(), name);
        setRunnableToHolder(this);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(ThreadGroup group, String name) {
        super(group, new RunnableHolder(), name);
        setRunnableToHolder(this);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(Runnable target, String name) {
        super(new RunnableHolder(), name);
        setRunnableToHolder(target);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(ThreadGroup group, Runnable target, String name) {
        super(group, new RunnableHolder(), name);
        setRunnableToHolder(target);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }

    public TraceableThread(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, new RunnableHolder(), name, stackSize);
        setRunnableToHolder(target);
        creator = Thread.currentThread() instanceof TraceableThread ? (TraceableThread) Thread.currentThread() : null;
        creatorStackTrace = createStackTrace();
    }
    
    /**
     * Prints the stack trace of the current thread and of the threads that created it.
     */
    public static void traceThreads() {
        createStackTrace().printStackTrace();

        TraceableThread current = (Thread.currentThread() instanceof TraceableThread) ?
            (TraceableThread) Thread.currentThread() : null;
        
        // Walks up the creator chain. If main creates A and A creates B, calling this in B prints
        // B's current stack, then the stack where A created B, then the stack where main created
        // A.
        while (current != null) {
            current.creatorStackTrace.printStackTrace();
            current = current.creator;
        }
    }
}

package torn.omea.utils;

/**
 * A process run once on its own thread by start(); cancel() only marks it as canceled,
 * the process checks isCanceled() and may give up by throwing CanceledException.
 */
public abstract class BackgroundProcess {
    public static class CanceledException extends Exception {
    }

    private final String name;
    private final boolean daemon;
    private volatile boolean canceled = false;

    protected BackgroundProcess(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    public abstract void performProcess() throws CanceledException;

    public void start() {
        Threads.startAsynchronous(name, daemon, new Runnable() {
            public void run() {
                try {
                    performProcess();
                } catch (CanceledException e) {
                    cancel();
                }
            }
        });
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}

/*
 * Each method builds a TraceableThread and sets the daemon flag before start, since it can't
 * change once the thread runs; the running thread is returned.
 */
package torn.omea.utils;

/**
 * Starts traceable background threads.
 */
public class Threads
{
  public static Thread startAsynchronous(String name, boolean daemon, Runnable runnable)
  {
    Thread thread = new TraceableThread(runnable, name);
    thread.setDaemon(daemon);
    thread.start();
    return thread;
  }

  public static Thread startAsynchronous(boolean daemon, Runnable runnable)
  {
    Thread thread = new TraceableThread(runnable);
    thread.setDaemon(daemon);
    thread.start();
    return thread;
  }
}

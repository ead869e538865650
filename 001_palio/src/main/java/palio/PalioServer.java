/*
 * Controls the server's lifecycle through static state. startAllInstances starts an instance from
 * each file of the instances directory, logging and skipping files that fail. Global listeners are
 * built by reflection and kept by name until shutdownGlobalListeners closes them. registerMethod
 * schedules a no-argument method on one shared daemon timer, grouping the tasks by instance. This
 * grouping lets shutdownAllInstances cancel an instance's tasks before closing it, then stop the
 * timer and finally shut log4j down.
 */
package palio;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

import palio.config.ConfigurationUtils;
import palio.config.InstancesConfiguration;
import palio.listeners.PalioListener;

/**
 * The server as a whole: starts and stops the instances and the global listeners,
 * and runs the methods registered to be called periodically.
 */
public final class PalioServer {
    private static final HashMap globalListeners = new HashMap();

    // instance (null for none) -> LinkedList of its periodic tasks
    private static final HashMap periodicTasks = new HashMap();
    /**
     * Created by the first registerMethod and reset to null at shutdown, so a later registration
     * starts a new timer; guarded by the periodicTasks lock.
     */
    private static Timer timer;

    private PalioServer() {
    }

    public static String getSpecificationVersion() {
        return Version.getSpecificationVersion();
    }

    /**
     * Starts an instance from every file of the instances directory.
     */
    public static void startAllInstances(Element config) {
        File[] files = InstancesConfiguration.getAllFiles();
        // A failing file is logged and the loop goes on with the next one.
        for (int i = 0; i < files.length; i++) {
            try {
                InstancesConfiguration.startInstanceFromDOM(
                        ConfigurationUtils.loadDocumentFromFile(files[i]).getDocumentElement(),
                        InstancesConfiguration.getDefaultInstanceName(files[i]),
                        files[i].getPath());
            } catch (Exception e) {
                Logger.error("Cannot read instance file " + files[i], e);
            }
        }
    }

    /**
     * Stops the periodic methods and closes every instance.
     */
    public static void shutdownAllInstances() {
        for (Iterator iter = Instance.getInstanceNames().iterator(); iter.hasNext(); ) {
            Instance instance = Instance.getInstance((String) iter.next());
            // Periodic tasks are cancelled before close, so none of them runs against a closing
            // instance.
            stopMethods(instance);
            try {
                instance.close();
                Logger.info(instance, "Instance stopped");
            } catch (Throwable e) {
                Logger.error(instance, "Error during closing instance", e);
            }
        }
        // Cancels the timer and drops every task list, including those registered with no
        // instance.
        synchronized (periodicTasks) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            periodicTasks.clear();
        }
        // Comes after all the logging above, since it closes the appenders those calls write to.
        org.apache.log4j.LogManager.shutdown(); // closes the log files
    }

    /**
     * Starts a listener of no instance; its class (property "class") extends PalioListener
     * and has the constructor (String name, Instance instance, Properties properties).
     */
    public static void startGlobalListener(String name, Properties properties) {
        try {
            // Any failure, from a missing class to a throwing constructor, is caught below and
            // only logged; nothing reaches the caller.
            Class listenerClass = Class.forName(properties.getProperty("class"));
            if (!PalioListener.class.isAssignableFrom(listenerClass)) {
                throw new PalioException(Messages.getLabel("Error.WrongListener"));
            }
            // The listener gets a null instance because it belongs to no instance.
            PalioListener listener = (PalioListener) listenerClass
                    .getConstructor(String.class, Instance.class, Properties.class)
                    .newInstance(name, null, properties);
            synchronized (globalListeners) {
                globalListeners.put(name, listener);
            }
            Logger.info("Global listener " + name + " started");
        } catch (Throwable e) {
            // A constructor that throws arrives wrapped in InvocationTargetException, so its cause
            // is logged instead.
            Logger.error(Messages.getLabel("Error.Listener") + name + ": ",
                    e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    public static void shutdownGlobalListeners() {
        synchronized (globalListeners) {
            for (Iterator iter = globalListeners.values().iterator(); iter.hasNext(); ) {
                PalioListener listener = (PalioListener) iter.next();
                // Each failure to close is logged and the remaining listeners are still closed
                // before the map is cleared.
                try {
                    listener.close();
                } catch (Throwable e) {
                    Logger.error("Error during closing listener " + listener.info(), e);
                }
            }
            globalListeners.clear();
        }
    }

    /**
     * Calls the method without parameters <code>methodName</code> (of any access) of <code>target</code>
     * every <code>interval</code> milliseconds until the instance is shut down.
     */
    public static void registerMethod(final Object target, final String methodName, final Instance instance, long interval) {
        // Looked up before scheduling, so a missing method throws IllegalArgumentException to the
        // caller and nothing is scheduled.
        final Method method = findMethod(target.getClass(), methodName);
        TimerTask task = new TimerTask() {
            public void run() {
                try {
                    method.invoke(target);
                } catch (InvocationTargetException e) {
                    Logger.error(instance, "Periodic method " + methodName + " failed", e.getCause());
                } catch (Throwable e) {
                    Logger.error(instance, "Periodic method " + methodName + " failed", e);
                } finally {
                    // Runs after each call, failing or not, because the same timer thread runs
                    // every task of every instance.
                    if (instance != null) {
                        instance.clearThreadResources();
                    }
                }
            }
        };
        synchronized (periodicTasks) {
            if (timer == null) {
                // A daemon thread does not keep the JVM alive; this one thread runs all tasks in
                // turn, so a slow method delays the others.
                timer = new Timer("jPALIO - periodic methods", true);
            }
            // HashMap accepts the null key, which holds the methods of no instance.
            LinkedList tasks = (LinkedList) periodicTasks.get(instance);
            if (tasks == null) {
                tasks = new LinkedList();
                periodicTasks.put(instance, tasks);
            }
            tasks.add(task);
            // The first run comes after one interval, then runs follow at a fixed delay of
            // interval milliseconds; for example, Scheduler registers its private check every 1000
            // ms.
            timer.schedule(task, interval, interval);
        }
    }

    private static Method findMethod(Class type, String methodName) {
        // Walks up from the target's class so inherited and private methods are found. The first
        // no-parameter declaration of that name wins, and setAccessible allows calling it whatever
        // its access.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No method " + methodName + "() in " + type.getName());
    }

    private static void stopMethods(Instance instance) {
        synchronized (periodicTasks) {
            // Removing the list means a second call for the same instance does nothing.
            LinkedList tasks = (LinkedList) periodicTasks.remove(instance);
            if (tasks != null) {
                for (Iterator iter = tasks.iterator(); iter.hasNext(); ) {
                    ((TimerTask) iter.next()).cancel();
                }
            }
        }
    }
}

/*
 * Routes server logging through log4j loggers named under "palio": the global one, one per
 * instance as "palio.<instance>", and named ones as "palio.<instance>.<name>". configure() gives
 * each of these a daily rolling UTF-8 file in the logs directory. The global log writes to the
 * console until startExternalLoggers() moves it to palio.log. Instance loggers are created lazily
 * and kept by instance name. Fatal messages also reach the servlet context log once setContext()
 * has run, and a separate java.util.logging logger writes designer.log.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import palio.config.PalioConfig;

/**
 * The server's logs on log4j (reload4j): the global log "palio.log", one log per instance
 * "&lt;instance&gt;.log" and the named loggers of the instances, all under the logs directory.
 */
public final class Logger {
    /**
     * Set by setContext; while it is null, fatal messages go only to log4j.
     */
    private static ServletContext context;
    /**
     * Null means <base dir>/logs, computed again on every call to getLogsDirectory.
     */
    private static File logsDirectory;
    /**
     * The default pattern and level apply only to loggers configured after they are set; the
     * console appender of the static block has already taken the initial values.
     */
    private static String defaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p %m%n";
    private static Level defaultLevel = Level.INFO;
    private static final org.apache.log4j.Logger global = org.apache.log4j.Logger.getLogger("palio");
    /**
     * Instance name -> its configured logger; a later instance with the same name reuses the same
     * logger and file.
     */
    private static final HashMap instanceLoggers = new HashMap();
    private static java.util.logging.Logger designerLogger;

    static {
        // until startExternalLoggers() the global log goes to the console
        global.setAdditivity(false);
        global.setLevel(defaultLevel);
        global.addAppender(new ConsoleAppender(new PatternLayout(defaultPattern)));
    }

    private Logger() {
    }

    public static void setContext(ServletContext servletContext) {
        context = servletContext;
    }

    public static File getLogsDirectory() {
        return logsDirectory != null ? logsDirectory : new File(PalioConfig.getBaseDir(), "logs");
    }

    public static void setLogsDirectory(File directory) {
        logsDirectory = directory;
    }

    public static void setDefaultPattern(String pattern) {
        defaultPattern = pattern;
    }

    public static void setDefaultLevel(String level) {
        defaultLevel = Level.toLevel(level, Level.INFO);
    }

    /**
     * Starts writing the global log to "palio.log" in the logs directory.
     */
    public static void startExternalLoggers() {
        // configure() removes the console appender, so from here on the global log goes only to
        // the file.
        configure(global, new File(getLogsDirectory(), "palio.log"), null, null);
    }

    /**
     * Creates the logger of a &lt;logger&gt; element of an instance, writing to
     * "&lt;instance&gt;.&lt;name&gt;.log" in <code>dir</code> (relative to the logs directory) or in the logs directory.
     */
    public static org.apache.log4j.Logger createLogger(String instanceName, String name, String dir, String pattern, String level) {
        // Example: instance shop, name orders and dir audit give <logs>/audit/shop.orders.log. An
        // absolute dir is used as it is, and a null dir puts the file straight in the logs
        // directory.
        File directory = getLogsDirectory();
        if (dir != null) {
            directory = new File(dir).isAbsolute() ? new File(dir) : new File(directory, dir);
        }
        return configure(org.apache.log4j.Logger.getLogger("palio." + instanceName + '.' + name),
                new File(directory, instanceName + '.' + name + ".log"), pattern, level);
    }

    /**
     * The logger configured under <code>name</code> for the instance or, when there is none,
     * a logger writing to the instance log.
     */
    public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
        org.apache.log4j.Logger logger = instance.getLogger(name);
        if (logger != null) {
            return logger;
        }
        // Makes sure "palio.<instance>" has its file appender. The fallback child logger is
        // additive by default, so it writes through that parent into the instance log, at the
        // parent's level.
        log(instance);
        return org.apache.log4j.Logger.getLogger("palio." + instance.getName() + '.' + name);
    }

    /**
     * The java.util.logging logger of the designer services, writing to "designer.log".
     */
    public static synchronized java.util.logging.Logger getDesignerLogger() {
        // Created once. If the file cannot be opened, the logger is still kept without a file
        // handler, and later calls do not retry.
        if (designerLogger == null) {
            designerLogger = java.util.logging.Logger.getLogger("palio.designer");
            try {
                getLogsDirectory().mkdirs();
                FileHandler handler = new FileHandler(new File(getLogsDirectory(), "designer.log").getPath(), true);
                handler.setFormatter(new SimpleFormatter());
                designerLogger.addHandler(handler);
            } catch (IOException e) {
                global.error("Cannot open the designer log", e);
            }
        }
        return designerLogger;
    }

    /**
     * Replaces any appenders already on the logger, so configuring a logger twice leaves one file.
     * The file rolls daily, the old one getting a suffix of a dot and the day. A null or
     * unrecognised level falls back to the default level.
     */
    private static org.apache.log4j.Logger configure(org.apache.log4j.Logger logger, File file, String pattern, String level) {
        // Creates the directory chain first, since the appender opens the file in activateOptions.
        file.getParentFile().mkdirs();
        DailyRollingFileAppender appender = new DailyRollingFileAppender();
        appender.setFile(file.getPath());
        appender.setDatePattern("'.'yyyy-MM-dd");
        appender.setEncoding("UTF-8");
        appender.setLayout(new PatternLayout(pattern != null ? pattern : defaultPattern));
        appender.activateOptions();
        logger.removeAllAppenders();
        logger.addAppender(appender);
        // Stops messages from also reaching the parent loggers' appenders, for example a named
        // instance log duplicating into the instance log.
        logger.setAdditivity(false);
        logger.setLevel(level != null ? Level.toLevel(level, defaultLevel) : defaultLevel);
        return logger;
    }

    /**
     * A null instance means the global log. The lock ensures each instance name is configured only
     * once, even when threads log at the same time.
     */
    private static org.apache.log4j.Logger log(Instance instance) {
        if (instance == null) {
            return global;
        }
        synchronized (instanceLoggers) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) instanceLoggers.get(instance.getName());
            if (logger == null) {
                logger = configure(org.apache.log4j.Logger.getLogger("palio." + instance.getName()),
                        new File(getLogsDirectory(), instance.getName() + ".log"), null, null);
                instanceLoggers.put(instance.getName(), logger);
            }
            return logger;
        }
    }

    /**
     * Writes to log4j and, when a servlet context is set, also to the container log, with the
     * stack trace whenever there is an exception.
     */
    private static void fatal(org.apache.log4j.Logger logger, String message, Throwable e) {
        logger.fatal(message, e);
        if (context != null) {
            if (e != null) {
                context.log(message, e);
            } else {
                context.log(message);
            }
        }
    }

    public static void info(String message) {
        global.info(message);
    }

    public static void info(Instance instance, String message) {
        log(instance).info(message);
    }

    public static void warn(String message) {
        global.warn(message);
    }

    public static void warn(Instance instance, String message) {
        log(instance).warn(message);
    }

    public static void error(String message, Throwable e) {
        global.error(message, e);
    }

    public static void error(Instance instance, String message) {
        log(instance).error(message);
    }

    public static void error(Instance instance, String message, Throwable e) {
        log(instance).error(message, e);
    }

    public static void fatal(String message) {
        fatal(global, message, null);
    }

    public static void fatal(String message, Throwable e) {
        fatal(global, message, e);
    }

    public static void fatal(Instance instance, String message) {
        fatal(log(instance), message, null);
    }

    public static void fatal(Instance instance, String message, Throwable e) {
        fatal(log(instance), message, e);
    }

    public static void debug(String message) {
        global.debug(message);
    }

    public static void debug(Instance instance, String message, Throwable e) {
        log(instance).debug(message, e);
    }
}

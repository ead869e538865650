/*
 * Loads config.xml from the base directory when the class is first used, then applies locale,
 * timezone, charset, HTTP proxy and log settings from its config element; any failure there is
 * printed, logged, and ends the JVM. A later call to initializeAndStartGlobalListeners builds a
 * classpath from the classes directory and the lib jars and passes it to ModuleManager. It then
 * starts a global listener for each listener, designer or writer child of config and records the
 * instances directory. Static fields hold the parsed root element, the classpath string and the
 * charset for the getters.
 */
package palio.config;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;

/**
 * Implements PALIO configuration - parses "config.xml" from the base directory
 * and applies the global settings.
 */
public final class PalioConfig {
    /**
     * Static initializers run in textual order, so this calls getBaseDir before the static block
     * runs; baseDir has no initializer, so the value set here is kept and not reset to null.
     */
    private final static File configFile = new File(getBaseDir(), "config.xml");
    private static Element configuration;
	/**
	 * Captured once, when the class is initialized.
	 */
	public final static String StartedDate = Utils.timeStampFormat2.format(new Date());
    private static String classpath;
    private static File baseDir;
    private static String charset;

    //-------------------------------------------------------------------------
    // Reading the configuration XML file.
    //-------------------------------------------------------------------------

    static {
        try {
            System.out.println("Loading configuration: " + configFile);
            ContextListener.getServletConext().log("Loading configuration: " + configFile);
            Document xml = ConfigurationUtils.loadDocumentFromFile(configFile);
            configuration = xml.getDocumentElement();
            loadGlobalConfiguration();
        } catch (Exception e) {
            System.out.println("Config XML parser error: " + e.getMessage());
            e.printStackTrace();
            ContextListener.getServletConext().log("Config XML parser error: " + e.getMessage(), e);
            Logger.fatal("Config XML parser error: " + e.getMessage(), e);
            System.out.println("SYSTEM EXITING");
            ContextListener.getServletConext().log("SYSTEM EXITING");
            Logger.fatal("SYSTEM EXITING");
            // Exiting here stops the class from being used with a null configuration.
            System.exit(1);
        }
    }

    private static void loadGlobalConfiguration() {
        // The settings are read from the config child of the root element, not from the root
        // itself.
        Element _configuration = ConfigurationUtils.getElement(configuration, "config");

        //prepare locale
        String[] vals = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "locale"),
                                                          new String[]{"language", "timezone", "charset"});

        //sets default locale i timezone
        if (ConfigurationUtils.isFilled(vals[0])) {
             // The same value is used as language and country, so "pl" gives language "pl" and
             // country "PL".
             Locale.setDefault(new Locale(vals[0].toLowerCase(), vals[0].toUpperCase()));
        }
        if (ConfigurationUtils.isFilled(vals[1])) {
            TimeZone.setDefault(TimeZone.getTimeZone(vals[1]));
        }
        // Falls back to utf-8 when the charset attribute is empty.
        charset = ConfigurationUtils.isFilled(vals[2]) ? vals[2] : "utf-8";

        //prepare proxy
        vals = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "proxy"),
                                                 new String[]{"host", "port"});

        //sets proxy host and port
        if (ConfigurationUtils.isFilled(vals[0])) {
            // These system properties change the HTTP proxy for the whole JVM, not only for this
            // application.
            System.getProperties().setProperty("http.proxyHost", vals[0]);
        }
        if (ConfigurationUtils.isFilled(vals[1])) {
            System.getProperties().setProperty("http.proxyPort", vals[1]);
        }

        //prepare global logs
        vals = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(_configuration, "logs"),
                                                 new String[]{"dir", "pattern", "level"});

        if (ConfigurationUtils.isFilled(vals[0])) {
            File logsDir = new File(vals[0]);
            // A relative directory such as "logs" is resolved against the base directory, giving
            // baseDir/logs.
            Logger.setLogsDirectory(logsDir.isAbsolute() ? logsDir : new File(getBaseDir(), vals[0]));
        }
        if (ConfigurationUtils.isFilled(vals[1])) {
            Logger.setDefaultPattern(vals[1]);
        }
        if (ConfigurationUtils.isFilled(vals[2])) {
            Logger.setDefaultLevel(vals[2]);
        }
    }

    /**
     * Initializes globals 
     * and starts global listeners defined in config file.
     *
     * @return <CODE>config</CODE> element.
     */
    public static Element initializeAndStartGlobalListeners() {
        // External loggers are started first so the info lines that follow reach them.
        Logger.startExternalLoggers();
        Logger.info("");
        Logger.info("");
        Logger.info("");
        Logger.info("Starting jPALIO server version " + PalioServer.getSpecificationVersion() + " ...");
        Logger.info("Setting base directory to: " + PalioConfig.getBaseDir());

        // The classpath is built and scanned for modules before any listener starts.
        File[] files = prepareClasspath();
        classpath = convertToConsoleForm(files);
        ModuleManager.scanClasspathForModules(files);

        return initializeGlobals();
    }

    public static Element getConfiguration() {
        return configuration;
    }

    private static Element initializeGlobals() {
        try {
            Element _configuration = ConfigurationUtils.getElement(configuration, "config");

            //prepare listeners
            NodeList nodes = _configuration.getChildNodes();
            int s = nodes.getLength();
            for (int i = 0; i < s; i++) {
                Node node = nodes.item(i);
                // Whitespace between elements appears as text nodes; only elements are examined.
                if (node instanceof Element) { // skip #whitespace
                    Element listener = (Element) node;
                    if (listener.getNodeName().equals("listener")) {
                        PalioServer.startGlobalListener(
                                listener.getAttribute("name"),
                                ConfigurationUtils.getProperties(listener)
                        );
                    } else if (listener.getNodeName().equals("designer")) {
                        // Designer and writer elements get a fixed listener name and a fixed
                        // service class; other attributes come from the element through
                        // createPropertiesForService.
                        PalioServer.startGlobalListener(
                                "designer",
                                ConfigurationUtils.createPropertiesForService(
                                        listener,
                                        "palio.listeners.DesignerService"));
                    } else if (listener.getNodeName().equals("writer")) {
                        PalioServer.startGlobalListener(
                                "writer",
                                ConfigurationUtils.createPropertiesForService(
                                        listener,
                                        "palio.listeners.WriterService"));
                    }
                }
            }

            // The instances element is looked up on the root element, unlike the other settings,
            // which sit under config.
            String[] instances = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(configuration, "instances"), new String[]{"dir"});
            String path = ConfigurationUtils.isFilled(instances[0]) ? instances[0] : "instances";
            // On platforms whose separator is not '/', forward slashes are turned into
            // backslashes, so "a/b" becomes "a\b".
            File instancesFile = new File(PalioConfig.getBaseDir(), File.separatorChar == '/' ? path : path.replace('/', '\\'));
            InstancesConfiguration.setInstancesDir(instancesFile);

            return configuration;
        } catch (Throwable e) {
            // PalioException and SQLException messages are logged as they are; anything else is
            // reported as a config parse error.
            if (e instanceof PalioException || e instanceof SQLException) {
                Logger.fatal(e.getMessage(), e);
            } else {
                Logger.fatal("Config XML parser error: " + e.getMessage(), e);
            }
            Logger.info("SYSTEM EXITING");
            System.exit(1);
            // Never reached after System.exit, but the method still needs a return value to
            // compile.
            return null;
        }
    }

    /**
     * Prepares classpath - configures it, so it includes all <CODE>/lib</CODE> and <CODE>/classes</CODE>
     * @return classpath
     */
    private static File[] prepareClasspath() {
        // The classes directory goes at index 0, ahead of the jars in listing order; with two jars
        // the result has three entries.
        File[] jars = new File(getBaseDir(), "lib").listFiles(ConfigurationUtils.endsWithFilter(".jar"));
        File[] files = new File[jars.length + 1];
        System.arraycopy(jars, 0, files, 1, jars.length);
        files[0] = new File(getBaseDir(), "classes");
        return files;
    }

    private static String convertToConsoleForm(File[] files) {
        StringBuffer buffer = new StringBuffer(1024);
        // Produces one quoted string joined by the platform path separator, for example
        // "classes:lib/a.jar" on Unix.
        buffer.append('"');
        boolean wasFirst = false;
        for (int i = 0; i < files.length; i++) {
            if (wasFirst) {
                buffer.append(File.pathSeparatorChar);
            } else {
                wasFirst = true;
            }
            buffer.append(files[i].getPath());
        }
        return buffer.append('"').toString();
    }

    public static String getClasspath() {
        return classpath;
    }

    /**
     * Resolved lazily under a class lock, with a second null check so that only the first caller
     * computes the directory.
     */
    public static File getBaseDir() {
        if (baseDir == null) {
            synchronized (PalioConfig.class) {
                if (baseDir == null) {
                    // The resource "/" is the classpath root, for example WEB-INF/classes, so its
                    // parent becomes the base directory.
                    URL url = PalioConfig.class.getResource("/");
                    // Going through URI decodes escapes such as %20 that a plain URL path would
                    // keep.
                    File file = new File(URI.create(url.toString())); // the URL's path is encoded
                    baseDir = file.getParentFile();
                    // When the classes were loaded from a directory named common, the base
                    // directory becomes webapps/palio/WEB-INF under that directory's parent.
                    if (baseDir.getPath().endsWith("common")) {
                        //loaded from the container's common directory, use the webapp's WEB-INF
                        baseDir = new File(baseDir.getParentFile(), "webapps/palio/WEB-INF");
                    }
                }
            }
        }
        return baseDir;
    }

    /**
     * Set during class initialization from the locale element, so it is already filled by the time
     * this returns.
     */
    public static String getCharset() {
        return charset;
    }
}

/*
 * Builds runtime instances from XML configuration. Callers set the instances directory once, list
 * its .xml files with getAllFiles, derive each instance's name from the file name, and pass the
 * parsed root element to startInstanceFromDOM. That method reads the element on a background
 * thread and turns each child section into maps and defaults for the Instance constructor. It then
 * applies preloading, admin accounts, a versioner client and cluster servers to the new instance,
 * in that order. Any failure during loading is logged, and that instance is not built.
 */
package palio.config;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Element;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.Connector;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.utils.Threads;

/**
 * Handles instance configuration files. Static class responsible for loading all available
 * instances from the config files.
 */
public class InstancesConfiguration {

    /**
     * Shared by every static method here; it stays null until setInstancesDir is called, so
     * getAllFiles needs that call first.
     */
    private static File instancesDir = null;

    /**
     * The directory may not exist yet, but if it exists it must be a directory. It may be set only
     * once; both rules are checked only when assertions are enabled.
     */
    public static void setInstancesDir(File dir) {
        assert dir != null && (!dir.exists() || dir.isDirectory());
        assert instancesDir == null;

        instancesDir = dir;
        Logger.info("Setting instances directory to: " + instancesDir);
    }

    public static File[] getAllFiles() {
        // A missing directory yields an empty array rather than an error, so startup can continue
        // with no instances.
        if (!instancesDir.exists()) {
            Logger.warn("Instances directory does not exist: " + instancesDir);
            return new File[0];
        }
        return instancesDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // String.matches tests the whole name and is case sensitive, so "shop.xml" is
                // accepted and "shop.XML" or "shop.xml.bak" are not.
                return pathname.getName().matches(".*\\.xml");
            }
        });
    }

    /**
     * Strips a short extension from the bare file name, without its directory. For "shop.xml",
     * length is 8 and lastDot is 4; none of the guards apply, so "shop" is returned.
     */
    public static String getDefaultInstanceName(File configFile) {
        String path = configFile.getName();
        int length = path.length();
        int lastDot = path.lastIndexOf('.');
        if (lastDot == -1) return path;      // there ain't no dot
        if (lastDot == 0) return path;       // the file name starts with a dot
        // For "a.longext", length is 9 and lastDot is 1, which is below 4, so the whole name is
        // returned unchanged.
        if (lastDot < length - 5) return path;// the extension is longer than four characters
        if (lastDot == length - 1)
            return path;  // the dot is at the very end
        return path.substring(0, lastDot);
    }

    /**
     * Returns at once; parsing and construction run on a named loader thread, so callers get no
     * result or exception from this call.
     */
    public static void startInstanceFromDOM(final Element instance, final String instanceName, final String sourceDescription) {
        //create instance in separate thread
        Threads.startAsynchronous("jPALIO - Instance loader, name: " + instanceName, false, new Runnable() {
            public void run() {
                try {
                    Iterator elements = null;

                    //maybe this instance is shared instance?
                    boolean shared = ConfigurationUtils.getElement(instance, "shared") != null;

                    //prepare session parameters
                    Element sessionTmp = ConfigurationUtils.getElement(instance, "session");
                    String[] session = ConfigurationUtils.getAttribiutes(sessionTmp, new String[]{"timeout", "cookies", "staticIP"});
                    // A missing timeout becomes -1, and a non-numeric one throws, which ends this
                    // instance's loading in the catch below.
                    long sessionTimeOut = ConfigurationUtils.isFilled(session[0]) ? Long.parseLong(session[0]) : -1;
                    boolean sessionCookies = ConfigurationUtils.isFilled(session[1]) && ConfigurationUtils.parseBoolean(session[1]);
                    boolean sessionStaticIP = ConfigurationUtils.isFilled(session[2]) ? ConfigurationUtils.parseBoolean(session[2]) : false;

                    //prepare session header dafaults
                    HashMap headers = null;
                    // headers stays null, not empty, when no header elements are returned, and the
                    // Instance receives that null.
                    elements = ConfigurationUtils.getElements(sessionTmp, "header");
                    if (elements != null) {
                        headers = new HashMap();
                        while (elements.hasNext()) {
                            Element header = (Element) elements.next();
                            headers.put(header.getAttribute("name"), header.getAttribute("column"));
                        }
                    }

                    //prepare cache parameters
                    String[] cache = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "cache"), new String[]{"media", "source", "code", "role", "user"});
                    // Each cache flag defaults to true. Boolean.valueOf yields true only for
                    // "true" in any letter case, so any other filled value turns a flag off.
                    boolean cacheMedia = true;
                    boolean cacheCode = true;
                    boolean cacheRole = true;
                    boolean cacheUser = true;
                    if (ConfigurationUtils.isFilled(cache[0])) cacheMedia = Boolean.valueOf(cache[0]).booleanValue();
                    if (ConfigurationUtils.isFilled(cache[1])) cacheCode = Boolean.valueOf(cache[1]).booleanValue();
                    if (ConfigurationUtils.isFilled(cache[2])) cacheCode = Boolean.valueOf(cache[2]).booleanValue();
                    if (ConfigurationUtils.isFilled(cache[3])) cacheRole = Boolean.valueOf(cache[3]).booleanValue();
                    if (ConfigurationUtils.isFilled(cache[4])) cacheUser = Boolean.valueOf(cache[4]).booleanValue();

                    //prepare port/host data
                    //0-run port, 1-run host, 2-media port, 3-media host
                    String[] URL = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "URL"), new String[]{"runSecure", "runHost", "mediaSecure", "mediaHost"});

                    //prepare locale
                    String[] locale = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "locale"), new String[]{"language", "timezone"});

                    //prepare default date presentation, thousand sepaarator and decimal separator
                    String[] date = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "date"), new String[]{"presentation"});

                    String[] currency = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "currency"), new String[]{"thousand", "decimal", "scale"});
                    // The currency scale defaults to 2 digits when unset.
                    int scale = ConfigurationUtils.isFilled(currency[2]) ? Integer.parseInt(currency[2]) : 2;

                    //prepare default page id, maxage
                    String[] page = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "page"), new String[]{"default", "max-age", "statistic"});
                    // The default page id falls back to 1 and max-age to 3 when the attributes are
                    // empty.
                    Long defId = ConfigurationUtils.isFilled(page[0]) ? new Long(page[0]) : new Long(1);
                    int maxAge = ConfigurationUtils.isFilled(page[1]) ? Integer.parseInt(page[1]) : 3;
                    boolean pageStatistic = ConfigurationUtils.isFilled(page[2]) ? Boolean.valueOf(page[2]).booleanValue() : false;

                    //restrict exceptions
                    String[] exceptions = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "exceptions"), new String[]{"restrict"});
                    boolean restrictExceptions = ConfigurationUtils.isFilled(exceptions[0]) ? Boolean.valueOf(exceptions[0]).booleanValue() : false;

                    //algorithm used to take session ID
                    //0-sid, 1-algorithm
                    String[] secure = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(instance, "secure"), new String[]{"sid", "algorithm"});

                    //prepare connectors for module
                    HashMap connectorMap = new HashMap();
                    elements = ConfigurationUtils.getElements(instance, "connector");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element connector = (Element) elements.next();
                            //0-class, 1-name, 2-URL, 3-refresh interval
                            String[] con = ConfigurationUtils.getAttribiutes(connector, new String[]{"class", "name", "url", "refresh", "traceRead", "traceWrite", "traceExecute"});

                            // An empty class attribute leaves connectorClass null, and that null
                            // is passed on to Connector.getConnector.
                            Class connectorClass = null;
                            if (ConfigurationUtils.isFilled(con[0])) {
                                try {
                                    // The name is tried as given first. A short name such as
                                    // "MyConnector" is then retried as
                                    // "palio.connectors.MyConnector".
                                    connectorClass = Class.forName(con[0]);
                                } catch (ClassNotFoundException e) {
                                    try {
                                        connectorClass = Class.forName("palio.connectors." + con[0]);
                                    } catch (ClassNotFoundException ee) {
                                        // The exception thrown carries the first lookup failure as
                                        // its cause, not the second.
                                        throw new PalioException(con[0] + " not found.", e);
                                    }
                                }
                            }
                            // Connectors are keyed by their name attribute, so a later connector
                            // with the same name replaces an earlier one. The refresh interval
                            // defaults to 0 and each trace flag to false.
                            connectorMap.put(con[1], Connector.getConnector(connectorClass,
                                    con[1],
                                    con[2],
                                    ConfigurationUtils.getProperties(connector),
                                    ConfigurationUtils.isFilled(con[3]) ? Integer.parseInt(con[3]) : 0,
                                    ConfigurationUtils.isFilled(con[4]) && Boolean.valueOf(con[4]).booleanValue(),
                                    ConfigurationUtils.isFilled(con[5]) && Boolean.valueOf(con[5]).booleanValue(),
                                    ConfigurationUtils.isFilled(con[6]) && Boolean.valueOf(con[6]).booleanValue()));
                        }
                    }

                    //prepare listeners for module
                    HashMap listenerMap = new HashMap();
                    // Plain listeners, designer services and writer services all share
                    // listenerMap, filled in that order, so a later entry with an equal name
                    // overwrites an earlier one.
                    elements = ConfigurationUtils.getElements(instance, "listener");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element listener = (Element) elements.next();
                            listenerMap.put(listener.getAttribute("name"), ConfigurationUtils.getProperties(listener));
                        }
                    }

                    //designer listeners
                    elements = ConfigurationUtils.getElements(instance, "designer");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element designer = (Element) elements.next();
                            listenerMap.put(
                                    designer.getAttribute("name"),
                                    ConfigurationUtils.createPropertiesForService(
                                            designer,
                                            "palio.listeners.DesignerService"
                                    )
                            );
                        }
                    }

                    //writer listeners
                    elements = ConfigurationUtils.getElements(instance, "writer");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element writer = (Element) elements.next();
                            listenerMap.put(
                                    writer.getAttribute("name"),
                                    ConfigurationUtils.createPropertiesForService(
                                            writer,
                                            "palio.listeners.WriterService"
                                    )
                            );
                        }
                    }

                    //prepare modules for instance
                    HashMap moduleMap = new HashMap();
                    // Module properties are keyed by name; a duplicate name keeps only the last
                    // module.
                    elements = ConfigurationUtils.getElements(instance, "module");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element module = (Element) elements.next();
                            moduleMap.put(module.getAttribute("name"), ConfigurationUtils.getProperties(module));
                        }
                    }

                    //prepare loggers for instance
                    HashMap loggerMap = new HashMap();
                    // Loggers without a name are skipped. Empty dir, pattern or level values are
                    // passed as null so Logger.createLogger can apply its own defaults.
                    elements = ConfigurationUtils.getElements(instance, "logger");
                    if (elements != null) {
                        while (elements.hasNext()) {
                            Element logger = (Element) elements.next();
                            String[] loggerParams = ConfigurationUtils.getAttribiutes(logger, new String[]{"name", "dir", "pattern", "level"});
                            if (!ConfigurationUtils.isFilled(loggerParams[0])) {
                                continue;
                            }

                            Logger.debug("logger: " + loggerParams[0]);
                            loggerMap.put(loggerParams[0], Logger.createLogger(
                                    instanceName,
                                    loggerParams[0],
                                    ConfigurationUtils.isFilled(loggerParams[1]) ? loggerParams[1] : null,
                                    ConfigurationUtils.isFilled(loggerParams[2]) ? loggerParams[2] : null,
                                    ConfigurationUtils.isFilled(loggerParams[3]) ? loggerParams[3] : null
                            ));

                        }
                    }

                    //create instance with all its modules, connectors and listeners
                    Instance _instance = new Instance(
                            instanceName,
                            connectorMap,
                            moduleMap,
                            listenerMap,
                            loggerMap,
                            locale[0],
                            locale[1],
                            cacheMedia,
                            cacheCode,
                            cacheRole,
                            cacheUser,
                            ConfigurationUtils.isFilled(URL[0]) ? Integer.parseInt(URL[0]) : 0,
                            URL[1],
                            ConfigurationUtils.isFilled(URL[2]) ? Integer.parseInt(URL[2]) : 0,
                            URL[3],
                            sessionTimeOut,
                            sessionCookies,
                            sessionStaticIP,
                            headers,
                            shared,
                            defId,
                            maxAge,
                            pageStatistic,
                            secure[0],
                            secure[1],
                            date[0],
                            currency[0],
                            currency[1],
                            scale,
                            restrictExceptions
                    );

                    //search for " PRELOAD " tag... etc
                    feature_preloading(instance, _instance);

                    //search for " ADMIN " tags, if exists, then add each user as administrator
                    feature_admin(instance, _instance);

                    //search for <versioner> informations
                    feature_versioner(instance, _instance);

                    //search for <cluster> informations
                    feature_clusters(instance, _instance);

                    // Reached only if construction and all four feature steps succeed.
                    Logger.info(new StringBuffer(56).append("Instance ").append(instanceName).append(" opened from ").append(sourceDescription).toString());
                } catch (Throwable t) {
                    // Catching Throwable keeps one bad configuration from killing the loader
                    // thread. The cause is logged as well, so a wrapped lookup or parse error is
                    // visible.
                    Logger.error("Error during creating instance " + instanceName, t);
                    if (t.getCause() != null) {
                        Logger.error("Error during creating instance " + instanceName, t.getCause());
                    }
                }
            }
        });
    }

    /**
     * Each admin element needs both a non-empty user and a non-empty password to be registered. An
     * incomplete one is logged and skipped, and the rest are still processed.
     */
    private static void feature_admin(Element element, Instance instance) {
        Iterator elements = ConfigurationUtils.getElements(element, "admin");
        if (elements != null) {
            while (elements.hasNext()) {
                Element admin = (Element) elements.next();
                String[] attributes = ConfigurationUtils.getAttribiutes(admin, new String[]{"user", "password"});
                String login = attributes[0];
                String password = attributes[1];

                if (login != null && login.length() > 0
                        && password != null && password.length() > 0) {
                    instance.registerAdmin(login, password);
                } else {
                    Logger.info("Ignored admin user request for instance: " + instance.getName());
                }
            }
        }
    }

    /**
     * Without a preload element every flag is false. The code and media flags each fall back to
     * "all" when unset. For all="true" and media="false", code is preloaded and media is not.
     */
    private static void feature_preloading(Element element, Instance instance) throws PalioException {
        //prepare preload parameters
        String[] attributes = ConfigurationUtils.getAttribiutes(ConfigurationUtils.getElement(element, "preload"),
                new String[]{"all", "code", "media"});
        boolean preloadAll = ConfigurationUtils.isFilled(attributes[0]) && Boolean.valueOf(attributes[0]).booleanValue();
        boolean preloadCode = ConfigurationUtils.isFilled(attributes[1]) ? Boolean.valueOf(attributes[1]).booleanValue() : preloadAll;
        boolean preloadMedia = ConfigurationUtils.isFilled(attributes[2]) ? Boolean.valueOf(attributes[2]).booleanValue() : preloadAll;

        if (preloadCode) {
            instance.preloadCode();
        }
        if (preloadMedia) {
            instance.preloadMedia();
        }
    }

    /**
     * Does nothing unless both versioner and its source child exist.
     */
    private static void feature_versioner(Element element, Instance instance) {
        Element versioner = ConfigurationUtils.getElement(element, "versioner");
        if (versioner == null) {
            return;
        }

        Element source = ConfigurationUtils.getElement(versioner, "source");
        if (source == null) {
            return;
        }

        // The url is read as [user@]host[:port]/target, and a '/' after the host is expected. For
        // "bob@repo:6000/main", indexUser is 3, indexPort is 8 and indexTarget is 13, giving user
        // "bob", host "repo", port "6000" and target "main".
        final String url = source.getAttribute("url");

        String userTmp = null;
        String port = null;

        int indexUser = url.indexOf('@');
        int indexPort = url.indexOf(':');
        int indexTarget = url.indexOf('/');

        if (indexUser > -1) {
            userTmp = url.substring(0, indexUser);
        }

        String host;
        if (indexPort > -1) {
            // When there is no '@', indexUser is -1, so the host starts at index 0.
            host = url.substring(indexUser + 1, indexPort);
            port = url.substring(indexPort + 1, indexTarget);
        } else {
            host = url.substring(indexUser + 1, indexTarget);
        }

        Properties prop = ConfigurationUtils.getProperties(source);
        // A user in the url takes precedence; otherwise the "user" property of the source element
        // is used. The password always comes from the properties.
        if (userTmp == null) {
            userTmp = prop.getProperty("user");
        }

        final String target = url.substring(indexTarget + 1);
        final String password = prop.getProperty("password");
        final String user = userTmp;

        // The port defaults to 5465 when the url has none. The delegate ignores subscription
        // events, and its authorization step sends target, user and password in that order.
        DefaultClient client = new DefaultClient(
                host, port != null ? Integer.parseInt(port) : 5465, 1,
                new GenericClient.Delegate() {
                    public void subscriptionStarted() {
                        //nop
                    }

                    public void subscriptionFailed(OmeaException e) {
                        //nop
                    }

                    public void authorization(Call call) throws OmeaException {
                        call.say(new Object[]{target, user, password});
                    }
                },
                new DefaultTimeouts()
        );

        // The client is wrapped as a service context for "palio.versioner-sql" and handed to the
        // instance as its version source.
        OmeaContext context = new OmeaServiceClient(client, "palio.versioner-sql", VersionerMetaData.getInstance());
        instance.registerVersionSource(context);
    }

    /**
     * Without a cluster element the instance is left as it is.
     */
    private static void feature_clusters(Element element, Instance instance) {
        Element cluster = ConfigurationUtils.getElement(element, "cluster");
        if (cluster == null) {
            return;
        }

        String[] portAndPassword = ConfigurationUtils.getAttribiutes(cluster, new String[]{"port", "password"});
        // The cluster port is required. A missing or non-numeric value throws, and the error
        // handler in startInstanceFromDOM logs it.
        int port = Integer.parseInt(portAndPassword[0]);
        String password = portAndPassword[1];

        // The cluster is set up before any server is added. The local port variable is then reused
        // for each server's port.
        instance.setupCluster(port, password);

        String[] hostAndPort;
        String host;
        Iterator iterator = ConfigurationUtils.getElements(cluster, "server");
        while (iterator != null && iterator.hasNext()) {
            // Each server element needs a host and a numeric port, and it is added in document
            // order.
            hostAndPort = ConfigurationUtils.getAttribiutes((Element) iterator.next(), new String[]{"host", "port"});
            host = hostAndPort[0];
            port = Integer.parseInt(hostAndPort[1]);
            instance.addClusterServer(host, port);
        }
    }

}

/*
 * Holds one named runtime instance: its configuration, connectors, modules, listeners and
 * in-memory caches of elements read through the palio connector. The constructor fills in
 * configuration defaults, initializes every connector, requires a "palio" connector and reuses it
 * for "data" when none is given, starts modules and listeners, registers the instance in a static
 * name map, loads sessions and registers periodic session and user checks. Element lookups go
 * through getElement, which reads a per-type HashMap guarded by its own monitor and a per-type
 * "asking" set that makes callers wait while another thread is loading the same key. Roles,
 * privileges, regions and users each have an ID cache and a name cache, and clear and addToCache
 * work on both. A thread-local Current carries per-thread context; preloadCode and
 * clearThreadResources reset it.
 */
package palio;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import palio.cluster.Cluster;
import palio.compiler.groovy.GroovyEngine;
import palio.connectors.ClusterConnector;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.PooledConnector;
import palio.connectors.SQLConnectable;
import palio.listeners.PalioListener;
import palio.modules.core.Module;
import palio.pelements.PElement;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PNamedElement;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.OmeaContext;
import torn.util.CollectionUtils;

/**
 * An instance can be found through getInstance only after the constructor has set up its
 * connectors, modules and listeners and reached the point where it adds itself to the static map.
 */
public final class Instance
{

    // wspolne typy obiektow

    public static final String HTML = "html";
    public static final String SCHEDULER = "scheduler";

    /**
     * Each thread sees only the Current it set itself; preloadCode and clearThreadResources set it
     * back to null for the calling thread.
     */
    private static final ThreadLocal _current = new ThreadLocal();

    /**
     * Returns null on a thread that never called setCurrent or after clearThreadResources has run
     * on it.
     */
    public static Current getCurrent()
    {
        return (Current)_current.get();
    }

    public static void setCurrent(Current current)
    {
        _current.set(current);
    }

    // Instances
    private static final Map instances = Collections.synchronizedMap(new HashMap());

    // globalne zmienne i obiekty Instancji

    private final ElementByCodeCache elementByCodeCache;

    /**
     * Created in the constructor only after the palio database has been updated, and each
     * configured module is then started through it.
     */
    private final ModuleManager modules;

    /**
     * May hold a ClusterConnector wrapper; getPalioConnector unwraps it on every call, so callers
     * always get the inner PalioConnectable.
     */
    private Connector palioConnector;
    /**
     * Refers to the same object as palioConnector when the configuration has no "data" entry.
     */
    private Connector dataConnector;
    private PBuffer pBuffer = new PBuffer();
    /**
     * Created as the very last step of the constructor; close skips it while it is still null.
     */
    private Scheduler scheduler;

    // element caches
    private final HashMap PTreeTypes = new HashMap(23);
    /**
     * Page cache keyed by Long ID and used only when cacheCode is on. In this and the other
     * caches, a String value is treated as an error text: getElement throws it as a PalioException
     * and getCachedElement reports it as null.
     */
    private final HashMap PPages     = new HashMap(331);
    private final HashMap PObjects   = new HashMap(471);
    private final HashMap PMedia     = new HashMap(111);
    private final HashMap PMimeTypes = new HashMap(23);

    /**
     * Role cache keyed by ID, with PRoleNames holding the same roles keyed by name; the same
     * pairing holds for privileges, regions and users below.
     */
    private final HashMap PRoles = new HashMap();
    private final HashMap PRoleNames = new HashMap();

    private final HashMap PPrivs = new HashMap();
    private final HashMap PPrivNames = new HashMap();

    private final HashMap PRegions = new HashMap();
    private final HashMap PRegionNames = new HashMap();

    private final HashMap PUsers = new HashMap(211);
    private final HashMap PUserNames = new HashMap(211);

    /**
     * Listener objects keyed by the configured name; setListener replaces any earlier listener
     * with the same name.
     */
    private final HashMap listeners = new HashMap();

    /**
     * This is the map passed to the constructor, not a copy, so the "data" entry the constructor
     * may add is also visible to whoever created it.
     */
    private final HashMap<String, Connector> connectors;

    /**
     * Sessions keyed by ID; checkSessions removes dead entries and logs out timed-out ones, and
     * the bulk clear methods leave this map alone.
     */
    protected final HashMap PSessions = new HashMap(211);

    /**
     * Each asking set holds the keys currently being loaded for one cache and also serves as the
     * monitor for wait and notifyAll in getElement.
     */
    private final HashSet askingTreeTypes = new HashSet();
    private final HashSet askingPages = new HashSet();
    private final HashSet askingObjects = new HashSet();
    private final HashSet askingMedia = new HashSet();
    private final HashSet askingMimeTypes = new HashSet();
    private final HashSet askingRoles = new HashSet();
    private final HashSet askingRoleNames = new HashSet();
    private final HashSet askingPrivs = new HashSet();
    private final HashSet askingPrivNames = new HashSet();
    private final HashSet askingRegions = new HashSet();
    private final HashSet askingRegionNames = new HashSet();
    private final HashSet askingUsers = new HashSet();
    private final HashSet askingUserNames = new HashSet();
    private final HashSet askingSessions = new HashSet();

    // configuration
    private String name;
    /**
     * Used by getPage and getCachedPage whenever they are given a null ID.
     */
    private Long defaultPage;
    private int maxAge;
    private boolean pageStatistic;
    private boolean cacheMedia;
    private boolean cacheCode;
    private boolean cacheRole;
    private boolean cacheUser;
    private boolean restrictExceptions;
    private int runSecure;
    private String runHost;
    private int mediaSecure;
    private String mediaHost;
    /**
     * When true, the constructor turns off role and user caching whatever cacheRole and cacheUser
     * were set to.
     */
    private boolean shared;
    private final Locale locale;
    private final TimeZone timeZone;
    private final String SID;
    private final MessageDigest digest;
    private final String stringDateFormat;
    /**
     * Either a strict SimpleDateFormat built from the configured pattern or the shared
     * Utils.dateFormat.
     */
    private final DateFormat dateFormat;
    private final String currencyDecimal;
    private final String currencyThousand;
    private final int currencyScale;
    /**
     * Held in milliseconds; the constructor converts the configured value from minutes.
     */
    private long sessionTimeOut;
    private boolean sessionCookies;
    private boolean sessionStaticIP;

    private final HashMap requestHeaders;
    /**
     * A comma-prefixed list of the request header values, built once by setHeadersQuery; it stays
     * null when no header map was configured.
     */
    private String headersQuery;

    // Types of getElement parameter
    public static final int PAGE  = 1;
    /**
     * These codes, together with PAGE, choose the branch in getElement, addToCache, getCacheSize
     * and clear. A code a switch does not handle makes getElement and addToCache throw, makes
     * getCacheSize return -1 and makes clear do nothing.
     */
    public static final int OBJECT = 2;
    public static final int MEDIA = 3;
    public static final int MIME_TYPE = 4;
    public static final int ROLE = 5;
    public static final int ROLE_NAME = 6;
    public static final int PRIV = 7;
    public static final int PRIV_NAME = 8;
    public static final int REGION = 9;
    public static final int REGION_NAME = 10;
    public static final int USER = 11;
    public static final int USER_NAME = 12;
    public static final int SESSION = 13;
    public static final int TREE_TYPE = 14;


    public boolean isRestrictExceptions()
    {
        return restrictExceptions;
    }


    /**
     * Each step depends on the one before it. Connectors get setInstance and init before the palio
     * and data connectors are chosen. The palio database is updated before the element-by-code
     * cache and the modules are built. The instance is already in the static map when loadSessions
     * runs, and an exception in any step before the session load aborts construction.
     */
    public Instance(String name, HashMap connectors, HashMap modules, HashMap listeners,HashMap loggers,
                    String language, String timeZone, boolean cacheMedia, boolean cacheCode,
                    boolean cacheRole, boolean cacheUser,
                    int runSecure, String runHost, int mediaSecure, String mediaHost,
                    long sessionTimeOut, boolean sessionCookies, boolean sessionStaticIP,
                    HashMap requestHeaders, boolean shared, Long defaultPage, int maxAge, boolean pageStatistic,
                    String SID, String algorithm, String dateFormat,
                    String currencyThousand, String currencyDecimal, int currencyScale, boolean restrictExceptions)
        throws PalioException
    {
        this.name = name;
        this.loggers = loggers;

        Logger.info(this, "");
        Logger.info(this, "");
        Logger.info(this, "Instance starting with jPALIO server version "+ PalioServer.getSpecificationVersion() +" ...");

		this.cacheMedia = cacheMedia;
        this.cacheCode  = cacheCode;
        this.cacheRole = cacheRole;
        this.cacheUser  = cacheUser;

        this.shared = shared;

        // Shared mode disables these two flags, which also stops getElement and addToCache from
        // caching privileges, regions and sessions, because those follow cacheRole or cacheUser.
        if (shared)
        {
            this.cacheRole = this.cacheUser = false;
        }

        this.restrictExceptions = restrictExceptions;

        this.runSecure= runSecure;
        // Null and an empty string both become null, so runHost() and mediaHost() callers only
        // need to test for null.
        this.runHost= runHost != null && !runHost.equals("") ? runHost : null;
        this.mediaSecure = mediaSecure;
        this.mediaHost = mediaHost != null && !mediaHost.equals("") ? mediaHost : null;

        this.defaultPage = defaultPage;
        this.maxAge = maxAge;
        this.pageStatistic = pageStatistic;

        // The same string is used as language and country, so "de" gives language "de" and country
        // "DE"; null or empty falls back to the JVM default locale.
        this.locale = language != null && !language.equals("") ?
                      new Locale(language.toLowerCase(), language.toUpperCase()) :
                      Locale.getDefault();

        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a misspelled zone
        // is silently replaced by GMT rather than failing here.
        this.timeZone =
            timeZone != null && !timeZone.equals("") ?
            TimeZone.getTimeZone(timeZone) :
            TimeZone.getDefault();

        // A configured pattern is parsed strictly, so an out-of-range day or month is rejected
        // instead of being rolled over. Without a pattern, getStringDateFormat reports
        // "dd-MM-yyyy" while the formatter is Utils.dateFormat.
        if (dateFormat != null && !dateFormat.equals(""))
        {
            this.stringDateFormat = dateFormat;
            this.dateFormat = new SimpleDateFormat(dateFormat);
            this.dateFormat.setLenient(false);
        }
        else
        {
            this.stringDateFormat = "dd-MM-yyyy";
            this.dateFormat = Utils.dateFormat;
        }

        // Only null gets these defaults; an empty string is kept as given, unlike the host fields
        // above.
        this.currencyDecimal = currencyDecimal != null ? currencyDecimal : ",";
        this.currencyThousand = currencyThousand != null ? currencyThousand : " ";
        this.currencyScale = currencyScale;
        // The fixed default is used only when SID is null; an empty string is kept.
        this.SID = SID != null ? SID : "8023123";

        try {
            // MD5 is used when no algorithm is given. An unknown algorithm name makes getInstance
            // throw, which is wrapped with the "SECURE : " prefix and ends construction.
            digest = MessageDigest.getInstance(algorithm != null && !algorithm.equals("") ? algorithm : "MD5");
            // Converts minutes to milliseconds, for example 30 becomes 60000 × 30 = 1,800,000 ms.
            // A negative value falls back to 43,200,000 ms, which is 12 hours, and zero stays 0.
            sessionTimeOut = sessionTimeOut >= 0 ? 60000L * sessionTimeOut : 43200000; // 60 seconds * 1000 ms * 60 minutes * 12 hours
        } catch (Exception e) {
            throw new PalioException("SECURE : ", e);
        }

        // This reads the parameter after the try block replaced it with the millisecond value, so
        // the field never holds minutes.
        this.sessionTimeOut = sessionTimeOut;
        this.sessionCookies = sessionCookies;
        this.sessionStaticIP = sessionStaticIP;

        this.requestHeaders = requestHeaders;
        // Must follow the requestHeaders assignment, because setHeadersQuery reads that field.
        setHeadersQuery();

        // init connectors
        this.connectors = connectors;
        // Every connector, including ones other than "palio" and "data", gets this instance as
        // back-reference and is initialized before any is looked up by name; an exception from any
        // init stops construction.
        Iterator iter = connectors.values().iterator();
        while (iter.hasNext())
            {
                Connector conn = (Connector)iter.next();
                conn.setInstance(this);
                conn.init();
            }

        palioConnector = (Connector)connectors.get("palio");

        if (palioConnector == null)
            throw new PalioException(
                "Instance " + name + " hasn't defined palio connector");

        dataConnector = (Connector)connectors.get("data");

        // set palio connector as default data connector
        if (dataConnector == null)
            {
                // Putting the palio connector under "data" also makes getConnector("data") and
                // getConnectors() see it, not just dataConnector.
                connectors.put("data", palioConnector);
                dataConnector = palioConnector;
            }

        // The database update goes through the cluster wrapper when there is one. A palio
        // connector that is neither ClusterConnector nor PalioConnectable fails here with a
        // ClassCastException.
        if (palioConnector instanceof ClusterConnector)
        {
            ((ClusterConnector)palioConnector).updateDatabase();
        }
        else
        {
            ((PalioConnectable)palioConnector).updateDatabase();
        }

        // Built after the database update and before modules start, so modules can use it during
        // startModule.
        elementByCodeCache = new ElementByCodeCache(this);

        // init modules
        this.modules = new ModuleManager(this);

        // The module map gives Properties per module name; modules start in HashMap iteration
        // order, which is unspecified, so no module may rely on another having started first.
        iter = modules.keySet().iterator();
        while (iter.hasNext())
            {
                String moduleName = (String)iter.next();
                Properties moduleParams = (Properties)modules.get(moduleName);
                this.modules.startModule(moduleName, moduleParams);
            }

        // init listeners

        iter = listeners.keySet().iterator();
        // Each listener entry is built through setListener, so a bad class name or constructor
        // makes the whole instance fail to start.
        while (iter.hasNext())
            {
                String listenerName = (String)iter.next();
                Properties listenerParams =
                    (Properties)listeners.get(listenerName);
                setListener(listenerName, listenerParams);
            }

        // From here on getInstance(name) returns this object, although sessions and scheduled
        // checks are not yet set up.
        instances.put(this.name, this);

        // load sessions
        boolean loadActive = true;
        int loadedSessions = 0;

        // Retries until loadSessions succeeds, sleeping 60 seconds after every failure including
        // Errors. Interrupts during the sleep are swallowed, so the constructor blocks for as long
        // as the session load keeps failing.
        while (loadActive)
            {
                try
                {
                    loadedSessions = getPalioConnector().loadSessions();
                    loadActive = false;
                }
                catch (Throwable e)
                {
                    Logger.fatal(this, "SessionRefresher - loadActiveSessions, Instance: " + name, e);
                    try { Thread.sleep(60000L); } catch (InterruptedException ex) {}
                }
            }

        Logger.info(this, "Loaded " + loadedSessions + " sessions");

        // register check routines
        PalioServer.registerMethod(this, "checkSessions", this, 60000L);
        // Both checks are registered with PalioServer with a 60000 ms period. The scheduler is
        // created only after that registration, as the last step.
        PalioServer.registerMethod(this, "checkUsers", this, 60000L);
        scheduler = new Scheduler(this);

        Logger.info(this, "Instance started");
    }


    /**
     * With header values A and B the result is ",A,B", in HashMap iteration order. An empty map
     * gives "", and a null map leaves headersQuery null.
     */
    private void setHeadersQuery()
    {
        if (requestHeaders != null)
        {
            Iterator iterator = requestHeaders.values().iterator();
            StringBuffer query = new StringBuffer(512);
            while (iterator.hasNext())
            {
                query.append(',');
                query.append(iterator.next());
            }
            headersQuery = query.toString();
        }
    }


    /**
     *  Extractor for element by code cache associated with the instance
     */
    public ElementByCodeCache getElementByCodeCache()
    {
        return elementByCodeCache;
    }

    public final String getName()
    {
        return name;
    }

    public final String getSID()
    {
        return SID;
    }

    public final MessageDigest getMessageDigest()
    {
        return digest;
    }

    public final Locale getLocale()
    {
        return locale;
    }

    public final TimeZone getTimeZone()
    {
        return timeZone;
    }

    public final String getStringDateFormat()
    {
        return stringDateFormat;
    }

    public final DateFormat getDateFormat()
    {
        return dateFormat;
    }

    public final String getCurrencyThousand()
    {
        return currencyThousand;
    }

    public final String getCurrencyDecimal()
    {
        return currencyDecimal;
    }

    public final int getCurrencyScale()
    {
        return currencyScale;
    }

    public final boolean isSessionCookies()
    {
        return sessionCookies;
    }

    public final boolean isSessionStaticIP()
    {
        return sessionStaticIP;
    }

    /**
     * Returns the configured map itself, so changes made by a caller show in this instance;
     * headersQuery is not rebuilt after such a change.
     */
    public final HashMap getRequestHeaders()
    {
        return requestHeaders;
    }

    public final String getHTTPHeadersQuery()
    {
        return headersQuery;
    }

    public final boolean cacheMedia()
    {
        return cacheMedia;
    }

    public final boolean cacheCode()
    {
        return cacheCode;
    }

    public final boolean cacheRole()
    {
        return cacheRole;
    }

    public final boolean cacheUser()
    {
        return cacheUser;
    }

    public final int runSecure()
    {
        return runSecure;
    }

    /**
     * Null when no host was configured, because the constructor maps an empty string to null.
     */
    public final String runHost()
    {
        return runHost;
    }

    public final int mediaSecure()
    {
        return mediaSecure;
    }

    public final String mediaHost()
    {
        return mediaHost;
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static Instance getInstance(String name)
    {
        return (Instance)instances.get(name);
    }

    public static Set getInstanceNames()
    {
        // Returns a sorted copy, so later registrations do not change a set a caller already
        // holds.
        return new TreeSet(instances.keySet());
    }

    /**
     * Unlike getListener, a missing module raises a PalioException carrying the module name
     * instead of returning null.
     */
    public final Module getModule(String name)
        throws PalioException
    {
        Module module = modules.getModule(name);

        if (module != null)
            return module;
        else
            throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
    }

    public final Set getModuleNames()
    {
        return modules.getModuleNames();
    }

    /**
     * Sorted snapshot of the listener names at the time of the call.
     */
    public final Set getListenerNames()
    {
        return new TreeSet(listeners.keySet());
    }

    public final PalioListener getListener(String name)
    {
        return (PalioListener)listeners.get(name);
    }

    /**
     * Loads the class named by the "class" property, requires it to be a PalioListener, and builds
     * it through a public constructor taking (String, Instance, Properties).
     * ClassNotFoundException becomes Error.NotFoundListener plus the name. Other failures, such as
     * a missing "class" property or a missing constructor, end in the Error.Listener branch with
     * the cause attached.
     */
    public final void setListener(String name, Properties params)
        throws PalioException
    {
        try
        {
            Class listenerClass = Class.forName(params.getProperty("class"));

            if (PalioListener.class.isAssignableFrom(listenerClass))
                listeners.put(
                    name,
                    listenerClass
                    .getConstructor(
                        new Class[] {
                            String.class, Instance.class, Properties.class })
                    .newInstance(new Object[] { name, this, params }));
            else
                throw new PalioException(
                    Messages.getLabel("Error.WrongListener"));
        }
        catch (ClassNotFoundException e)
        {
            throw new PalioException(Messages.getLabel("Error.NotFoundListener")
                                     + name);
        }
        catch (Exception e)
        {
            throw new PalioException(Messages.getLabel("Error.Listener") + name + ": ", e);
        }
    }

    public ModuleManager getModuleManager()
    {
        return modules;
    }

    public final TreeMap getListeners()
    {
        return new TreeMap(listeners);
    }

    /**
     * Unwraps a ClusterConnector on every call, so callers never see the wrapper. A connector that
     * is neither kind raises a ClassCastException.
     */
    public final PalioConnectable getPalioConnector()
    {
        return palioConnector instanceof PalioConnectable
            ? (PalioConnectable)palioConnector
            : (PalioConnectable)((ClusterConnector)palioConnector)
            .getConnector();
    }

    /**
     * Same unwrapping as getPalioConnector, but the result must be an SQLConnectable.
     */
    public final SQLConnectable getDataConnector()
    {
        return dataConnector instanceof SQLConnectable ?
            (SQLConnectable)dataConnector :
            (SQLConnectable)((ClusterConnector)dataConnector).getConnector();
    }

    /**
     * A null or unknown name throws an unchecked RuntimeException, with the name in quotes, rather
     * than returning null; cluster wrappers are unwrapped here too.
     */
    public final Connector getConnector(String name)
    {
        if (name != null) {
            Connector connector = connectors.get(name);

            if (connector != null) {
                if (connector instanceof ClusterConnector) {
                    return ((ClusterConnector)connector).getConnector();
                } else {
                    return connector;
                }
            }
        }

        throw new RuntimeException(
            Messages.getLabel("Error.NotFoundConnector") + " \"" + name + '"');
    }

    /**
     * Returns the live map with connectors still wrapped, unlike getConnector.
     */
    public final Map getConnectors()
    {
        return connectors;
    }

    public Scheduler getScheduler()
    {
        return scheduler;
    }

    public PBuffer getPBuffer()
    {
        return pBuffer;
    }

    /**
     * Loads straight from the palio connector with no cache lookup. For roles, privileges, regions
     * and users it also stores the result in the cache keyed the other way when the flag is on, so
     * a lookup by ID fills the name cache and a lookup by name fills the ID cache. The calling
     * getElement stores the primary side. An ID of the wrong class raises a ClassCastException.
     */
    private Object getElement(int elemType, Object ID)
        throws PalioException
    {
        switch (elemType)
            {
            case PAGE:
                return getPalioConnector().getPage((Long)ID);
            case OBJECT:
                return getPalioConnector().getObject((Long)ID);
            case MEDIA:
                return getPalioConnector().getMedia((Long)ID);
            case MIME_TYPE:
                return getPalioConnector().getMimeType((Long)ID);
            case ROLE:
                PRole role = getPalioConnector().getRole((Long)ID);
                if (cacheRole)
                    synchronized (PRoleNames)
                        {
                            PRoleNames.put(role.getName(), role);
                        }
                return role;
            case ROLE_NAME:
                role = getPalioConnector().getRole((String)ID);
                if (cacheRole)
                    synchronized (PRoles)
                        {
                            PRoles.put(role.getID(), role);
                        }
                return role;
            case PRIV:
                PPriv priv = getPalioConnector().getPriv((Long)ID);
                // Privileges and regions follow cacheRole here, while getPriv picks its own cache
                // by cacheCode.
                if (cacheRole)
                    synchronized (PPrivNames)
                        {
                            PPrivNames.put(priv.getName(), priv);
                        }
                return priv;
            case PRIV_NAME:
                priv = getPalioConnector().getPriv((String)ID);
                if (cacheRole)
                    synchronized (PPrivs)
                        {
                            PPrivs.put(priv.getID(), priv);
                        }
                return priv;
            case REGION:
                PRegion region = getPalioConnector().getRegion((Long)ID);
                if (cacheRole)
                    synchronized (PRegionNames)
                        {
                            PRegionNames.put(region.getName(), region);
                        }
                return region;
            case REGION_NAME:
                region = getPalioConnector().getRegion((String)ID);
                if (cacheRole)
                    synchronized (PRegions)
                        {
                            PRegions.put(region.getID(), region);
                        }
                return region;
            case USER:
                PUser user = getPalioConnector().getUser((Long)ID);
                if (cacheUser)
                    synchronized (PUserNames)
                        {
                            PUserNames.put(user.getName(), user);
                        }
                return user;
            case USER_NAME:
                user = getPalioConnector().getUser((String)ID);
                if (cacheUser)
                    synchronized (PUsers)
                        {
                            PUsers.put(user.getID(), user);
                        }
                return user;
            case SESSION:
                return getPalioConnector().getSession((Long)ID);
            case TREE_TYPE:
                return getPalioConnector().getTreeType((Long)ID);
            default:
                throw new PalioException("No such method to execute " + elemType);
            }
    }

    /**
     * With no cache it just loads. Otherwise a miss marks the ID in askingList before loading. A
     * second thread that misses while the ID is marked waits until the mark is removed, then skips
     * marking and calls the loader itself, storing its own result. A null result is stored and,
     * because cache.get returns null for it too, the next call loads again.
     */
    private Object getElement(HashMap cache, HashSet askingList, int elemType, Object ID)
        throws PalioException
    {
        Object element;

        if (cache != null)
            {
                synchronized(cache)
                {
                    element = cache.get(ID);
                }

                if (element == null)
                    {
                        // The contains test and the add share one monitor, so two threads that
                        // miss at the same time cannot both see the ID as unmarked.
                        synchronized (askingList)
                            {
                                boolean asking = askingList.contains(ID);

                                if (asking)
                                    for (; asking; asking = askingList.contains(ID))
                                        try
                                            {
                                                askingList.wait();
                                            }
                                        catch (InterruptedException iEx) {}
                                else
                                    askingList.add(ID);
                            }

                        try
                            {
                                element = getElement(elemType, ID);
                                synchronized (cache)
                                    {
                                        cache.put(ID, element);
                                    }
                            }
                        finally
                            {
                                // Done in finally so that a failing load still removes the mark
                                // and wakes waiters; otherwise every later caller for that ID
                                // would wait forever.
                                synchronized (askingList)
                                    {
                                        askingList.remove(ID);
                                        askingList.notifyAll();
                                    }
                            }
                    }
            }
        else
            element = getElement(elemType, ID);

        // A String element, whether cached or freshly loaded, becomes a PalioException with the ID
        // attached. Because the String itself was cached, the same ID keeps failing until it is
        // cleared or caching is off.
        if (element instanceof String)
            throw new PalioException((String)element, ID);
        else
            return element;
    }

    /**
     * Never loads anything. Returns null when caching is off for the type, when the ID is absent,
     * or when the cached value is an error String.
     */
    private Object getCachedElement(HashMap cache, Object ID)
    {
        if (cache == null) return null;
        Object element;
        synchronized (cache) { element = cache.get(ID); }
        if (element instanceof String) return null;
        else return element;
    }

    public final Long getDefaultPageID()
    {
        return defaultPage;
    }

    public final boolean isPageStatistic()
    {
        return pageStatistic;
    }

    /**
     * A null ID means the default page. If defaultPage is also null, null is passed on as the key
     * and the connector receives a null ID.
     */
    public final PPage getPage(Long ID)
        throws PalioException
    {
        if (ID == null)
            ID = defaultPage;
        return (PPage)getElement(cacheCode ? PPages : null, askingPages, PAGE, ID);
    }

    public final PPage getCachedPage(Long ID)
    {
        if (ID == null)
            ID = defaultPage;
        return (PPage)getCachedElement(cacheCode ? PPages : null, ID);
    }

    public final PTreeType getTreeType(Long ID)
        throws PalioException
    {
        return (PTreeType)getElement(cacheCode ? PTreeTypes : null, askingTreeTypes, TREE_TYPE, ID);
    }

    public final PObject getObject(Long ID)
        throws PalioException
    {
        return (PObject)getElement(cacheCode ? PObjects : null, askingObjects, OBJECT, ID);
    }

    /**
     * Media caching has its own flag, cacheMedia, independent of cacheCode.
     */
    public final PMedia getMedia(Long ID)
        throws PalioException
    {
        return (PMedia)getElement(cacheMedia ? PMedia : null, askingMedia, MEDIA, ID);
    }

    public final PMimeType getMimeType(Long ID)
        throws PalioException
    {
        return (PMimeType)getElement(cacheCode ? PMimeTypes : null, askingMimeTypes, MIME_TYPE, ID);
    }

    public final PRole getRole(Long ID)
        throws PalioException
    {
        return (PRole)getElement(cacheRole ? PRoles : null, askingRoles, ROLE, ID);
    }

    public final PRole getCachedRole(Long ID)
    {
        return (PRole)getCachedElement(cacheRole ? PRoles : null, ID);
    }

    public final PRole getRole(String name)
        throws PalioException
    {
        return (PRole)getElement(cacheRole ? PRoleNames : null, askingRoleNames, ROLE_NAME, name);
    }

    /**
     * The cache is chosen by cacheCode here, while getElement's name-side store and addToCache for
     * PRIV use cacheRole; the ID and name caches can therefore differ in whether they are filled.
     */
    public final PPriv getPriv(Long ID)
        throws PalioException
    {
        return (PPriv)getElement(cacheCode ? PPrivs : null, askingPrivs, PRIV, ID);
    }

    public final PPriv getPriv(String name)
        throws PalioException
    {
        return (PPriv)getElement(cacheCode ? PPrivNames : null, askingPrivNames, PRIV_NAME, name);
    }

    public final PRegion getRegion(Long ID)
        throws PalioException
    {
        return (PRegion)getElement(cacheRole ? PRegions : null, askingRegions, REGION, ID);
    }

    public final PRegion getRegion(String name)
        throws PalioException
    {
        return (PRegion)getElement(cacheRole ? PRegionNames : null, askingRegionNames, REGION_NAME, name);
    }

    public final PUser getUser(Long userID)
        throws PalioException
    {
        return (PUser)getElement(cacheUser ? PUsers : null, askingUsers, USER, userID);
    }

    public final PUser getCachedUser(Long userID)
    {
        return (PUser)getCachedElement(cacheUser ? PUsers : null, userID);
    }

    public final PUser getUser(String name)
        throws PalioException
    {
        return (PUser)getElement(cacheUser ? PUserNames : null, askingUserNames, USER_NAME, name);
    }

    /**
     * Sessions are cached only when cacheUser is on, so shared instances read every session from
     * the connector.
     */
    public final PSession getSession(Long ID)
        throws PalioException
    {
        return (PSession)getElement(cacheUser ? PSessions : null, askingSessions, SESSION, ID);
    }

    /**
     * Returns null instead of throwing when the session is missing, not alive or has a different
     * key; a PalioException from loading is logged at debug level and also turned into null.
     */
    public final PSession getSession(Long ID, String sessionKey)
    {
        try
            {
                PSession session = (PSession)getElement(cacheUser ? PSessions : null, askingSessions, SESSION, ID);
                if (session == null || !session.isAlive() || !session.getKey().equals(sessionKey))
                    return null;
                else
                    return session;
            }
        catch (PalioException pe)
            {
                Logger.debug(this,
                    new StringBuffer(128)
                    .append("getSession id: ").append(ID).append(" - key: ").append(sessionKey).toString(),
                    pe);
                // if not found session return null
                return null;
            }
    }

    public final PSession getCachedSession(Long ID)
    {
        return (PSession)getCachedElement(cacheUser ? PSessions : null, ID);
    }

    public final boolean isShared()
    {
        return shared;
    }

    /**
     * Stores one element under both its ID and its name, each under its own monitor. Does nothing
     * when the governing flag is off, with privileges and regions following cacheRole. Codes other
     * than the four named types throw.
     */
    public void addToCache(int elemType, Object elem, Long ID, String name)
        throws PalioException
    {
        switch (elemType)
            {
            case ROLE:
                if (cacheRole)
                    {
                        synchronized (PRoles)
                            {
                                PRoles.put(ID, elem);
                            }
                        synchronized (PRoleNames)
                            {
                                PRoleNames.put(name, elem);
                            }
                    }
                break;
            case PRIV:
                if (cacheRole)
                    {
                        synchronized (PPrivs)
                            {
                                PPrivs.put(ID, elem);
                            }
                        synchronized (PPrivNames)
                            {
                                PPrivNames.put(name, elem);
                            }
                    }
                break;
            case REGION:
                if (cacheRole)
                    {
                        synchronized (PRegions)
                            {
                                PRegions.put(ID, elem);
                            }
                        synchronized (PRegionNames)
                            {
                                PRegionNames.put(name, elem);
                            }
                    }
                break;
            case USER:
                if (cacheUser)
                    {
                        synchronized (PUsers)
                            {
                                PUsers.put(ID, elem);
                            }
                        synchronized (PUserNames)
                            {
                                PUserNames.put(name, elem);
                            }
                    }
                break;
            default:
                throw new PalioException("No such named cache type " + elemType);
            }
    }

    /**
     * Only for types with a single ID cache. TREE_TYPE and the named types are not handled here
     * and throw; a disabled flag makes the call a no-op.
     */
    public void addToCache(int elemType, Object elem, Long ID)
        throws PalioException
    {
        switch (elemType)
            {
            case PAGE:
                if (cacheCode)
                    synchronized (PPages)
                        {
                            PPages.put(ID, elem);
                        }
                break;
            case OBJECT:
                if (cacheCode)
                    synchronized (PObjects)
                        {
                            PObjects.put(ID, elem);
                        }
                break;
            case MEDIA:
                if (cacheMedia)
                    synchronized (PMedia)
                        {
                            PMedia.put(ID, elem);
                        }
                break;
            case MIME_TYPE:
                if (cacheCode)
                    synchronized (PMimeTypes)
                        {
                            PMimeTypes.put(ID, elem);
                        }
                break;
            case SESSION:
                if (cacheUser)
                    synchronized (PSessions)
                        {
                            PSessions.put(ID, elem);
                        }
                break;
            default:
                throw new PalioException("No such cache type " + elemType);
            }
    }

    /**
     * Builds a new list under the PSessions lock with only the sessions whose isAlive is true, so
     * callers can iterate it without holding the lock.
     */
    public final LinkedList getActiveSessions()
    {
        LinkedList sessions = new LinkedList();
        synchronized (PSessions)
            {
                Collection values = PSessions.values();
                if (values == null)
                    {
                        return sessions;
                    }
                Iterator i = values.iterator();
                while (i.hasNext())
                    {
                        PSession session = (PSession)i.next();
                        if (session.isAlive())
                            {
                                sessions.add(session);
                            }
                    }
                return sessions;
            }
    }

    /**
     * Value in milliseconds, after the constructor's conversion and default.
     */
    public final long getMaxInactiveTime()
    {
        return sessionTimeOut;
    }

    /**
     * Reads the map size without taking its lock, so the number is only a momentary reading; codes
     * not listed give -1.
     */
    public final int getCacheSize(int elemType)
    {
        switch (elemType)
            {
            case PAGE:
                return PPages.size();
            case OBJECT:
                return PObjects.size();
            case MEDIA:
                return PMedia.size();
            case MIME_TYPE:
                return PMimeTypes.size();
            case ROLE:
                return PRoles.size();
            case ROLE_NAME:
                return PRoleNames.size();
            case PRIV:
                return PPrivs.size();
            case PRIV_NAME:
                return PPrivNames.size();
            case REGION:
                return PRegions.size();
            case REGION_NAME:
                return PRegionNames.size();
            case USER:
                return PUsers.size();
            case USER_NAME:
                return PUserNames.size();
            case SESSION:
                return PSessions.size();
            case TREE_TYPE:
                return PTreeTypes.size();
            default:
                return -1;
            }
    }

    /**
     * Closes connectors, then listeners, then the cluster and scheduler when present. There is no
     * per-item exception handling, so an exception from one close stops the rest, and the instance
     * stays in the static map.
     */
    public final void close()
    {
        Iterator iter = connectors.values().iterator();
        while (iter.hasNext()) ((Connector)iter.next()).close();

        iter = listeners.values().iterator();
        while (iter.hasNext()) ((PalioListener)iter.next()).close();

        if (cluster != null) cluster.close();
        if (scheduler != null) scheduler.close();
    }

    /**
     * Empties the code, media and named caches but leaves PUsers, PUserNames and PSessions
     * untouched.
     */
    public final void clear()
    {
        synchronized (PObjects)
        {
            PObjects.clear();
        }
        synchronized (PPages)
        {
            PPages.clear();
        }
        synchronized (PMedia)
        {
            PMedia.clear();
        }
        synchronized (PMimeTypes)
        {
            PMimeTypes.clear();
        }
        synchronized (PRoles)
        {
            PRoles.clear();
        }
        synchronized (PRoleNames)
        {
            PRoleNames.clear();
        }
        synchronized (PPrivs)
        {
            PPrivs.clear();
        }
        synchronized (PPrivNames)
        {
            PPrivNames.clear();
        }
        synchronized (PRegions)
        {
            PRegions.clear();
        }
        synchronized (PRegionNames)
        {
            PRegionNames.clear();
        }
        synchronized (PTreeTypes)
        {
            PTreeTypes.clear();
        }
    }


    /**
     * Releases all release-able thread local resources like connections or
     * transactions and clears the current thread context.
     */
    public void clearThreadResources()
    {
        // release extension resources
        Current current = getCurrent();
        // The per-thread context is finished before connector resources are released.
        if (current != null) {
            current.finish();
        }

        // release connector resources
        for (Connector conn: connectors.values()) {
            // Only pooled connectors take part; connectors of other kinds are skipped.
            if (conn instanceof PooledConnector) {
                ((PooledConnector)conn).clearThreadResources();
            }
        }
        
        // clear current
        setCurrent(null);
    }


    /**
     * With an ID, the name entry is found through the element removed from the ID cache, so a name
     * entry whose element is not in the ID cache stays. A null ID empties both maps, one lock at a
     * time.
     */
    private void clear(HashMap cacheID, HashMap cacheName, Long ID)
    {
        if (ID != null)
            {
                PNamedElement elem;

                synchronized (cacheID)
                {
                    elem = (PNamedElement)cacheID.remove(ID);
                }
                if (elem != null)
                    {
                        synchronized (cacheName)
                        {
                            cacheName.remove(elem.getName());
                        }
                    }
            }
        else
            {
                synchronized (cacheID)
                {
                    cacheID.clear();
                }
                synchronized (cacheName)
                {
                    cacheName.clear();
                }
            }
    }

    /**
     * Removed elements are gathered under the ID-cache lock and their names removed afterwards
     * under the name-cache lock, so both locks are never held together.
     */
    private void clear(HashMap cacheID, HashMap cacheName, Collection ID)
    {
        ArrayList elems = new ArrayList(ID.size());
        PNamedElement elem;

        synchronized (cacheID)
        {
            for (Iterator iterator = ID.iterator(); iterator.hasNext(); )
            {
                elem = (PNamedElement)cacheID.remove(iterator.next());
                if (elem != null) elems.add(elem);
            }
        }

        if (!elems.isEmpty())
        {
            synchronized (cacheName)
            {
                for (Iterator iterator = elems.iterator(); iterator.hasNext(); )
                    cacheName.remove(((PNamedElement)iterator.next()).getName());
            }
        }
    }

    /**
     * A null ID empties the whole cache for every type except SESSION, where null does nothing.
     * Name codes such as ROLE_NAME and unknown codes match no case and do nothing.
     */
    public final void clear(int elemType, Long ID)
    {
        switch (elemType)
            {
            case PAGE:
                synchronized (PPages)
                    {
                        if (ID != null)
                            PPages.remove(ID);
                        else
                            PPages.clear();
                    }
                break;
            case OBJECT:
                synchronized (PObjects)
                    {
                        if (ID != null)
                            PObjects.remove(ID);
                        else
                            PObjects.clear();
                    }
                break;
            case MEDIA:
                synchronized (PMedia)
                    {
                        if (ID != null)
                            PMedia.remove(ID);
                        else
                            PMedia.clear();
                    }
                break;
            case MIME_TYPE:
                synchronized (PMimeTypes)
                    {
                        if (ID != null)
                            PMimeTypes.remove(ID);
                        else
                            PMimeTypes.clear();
                    }
                break;
            case ROLE:
                clear(PRoles, PRoleNames, ID);
                break;
            case PRIV:
                clear(PPrivs, PPrivNames, ID);
                break;
            case REGION:
                clear(PRegions, PRegionNames, ID);
                break;
            case USER:
                clear(PUsers, PUserNames, ID);
                break;
            case SESSION:
                synchronized (PSessions)
                    {
                        if (ID != null)
                            PSessions.remove(ID);
                    }
                break;
            case TREE_TYPE:
                synchronized (PTreeTypes)
                    {
                        if (ID != null)
                            PTreeTypes.remove(ID);
                        else
                            PTreeTypes.clear();
                    }
            }
    }

    /**
     * Removes each listed ID, with IDs not in the cache ignored. An empty collection changes
     * nothing, and name codes or unknown codes are ignored.
     */
    public final void clear(int elemType, Collection IDs)
    {
        switch (elemType)
            {
            case PAGE:
                synchronized (PPages)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PPages.remove(iterator.next());
                    }
                break;
            case OBJECT:
                synchronized (PObjects)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PObjects.remove(iterator.next());
                    }
                break;
            case MEDIA:
                synchronized (PMedia)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PMedia.remove(iterator.next());
                    }
                break;
            case MIME_TYPE:
                synchronized (PMimeTypes)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PMimeTypes.remove(iterator.next());
                    }
                break;
            case ROLE:
                clear(PRoles, PRoleNames, IDs);
                break;
            case PRIV:
                clear(PPrivs, PPrivNames, IDs);
                break;
            case REGION:
                clear(PRegions, PRegionNames, IDs);
                break;
            case USER:
                clear(PUsers, PUserNames, IDs);
                break;
            case SESSION:
                synchronized (PSessions)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PSessions.remove(iterator.next());
                    }
                break;
            case TREE_TYPE:
                synchronized (PTreeTypes)
                    {
                        for (Iterator iterator = IDs.iterator(); iterator.hasNext(); )
                            PTreeTypes.remove(iterator.next());
                    }
            }
    }

    /**
     * Any failure to find the user is rethrown with its message set to "BadLogin". When user.login
     * returns null, the session passed in is returned unchanged.
     */
    public final PSession login(
        String userName, String password,
        String clientIP, HashMap headers,
        PSession session)
        throws PalioException
    {
        PUser user;
        try
        {
            user = getUser(userName);
        }
        catch (PalioException e)
        {
            e.setMessage("BadLogin");
            throw e;
        }

        PSession newSession = user.login(password, clientIP, headers, session);

        return newSession != null ? newSession : session;
    }

    // Sessions

    public void checkSessions()
        throws PalioException
    {
        // Dead sessions are removed during the scan, while alive but timed-out ones are only
        // collected. They are logged out after the scan, so logout runs without the PSessions
        // monitor held.
        LinkedList sessionsToKill = new LinkedList();

        synchronized (PSessions)
        {
            for (Iterator iter = PSessions.values().iterator(); iter.hasNext(); )
            {
                PSession session = (PSession)iter.next();

                // Null entries are dropped and logged as fatal rather than stopping the scan.
                if (session != null)
                {
                    if (!session.isAlive())
                        iter.remove();
                    else if (session.isTimeOut())
                        sessionsToKill.add(session);
                }
                else
                {
                    iter.remove();
                    Logger.fatal("Found null session, Instance: " + name);
                }
            }
        }

        for (Iterator iter = sessionsToKill.iterator(); iter.hasNext();)
            ((PSession)iter.next()).logout();
    }

    public void checkUsers()
    {
        // Users with no sessions are dropped from both user caches. The PUserNames lock is taken
        // while PUsers is held, so this path locks in the order PUsers then PUserNames.
        synchronized (PUsers)
        {
            for (Iterator iter = PUsers.values().iterator(); iter.hasNext(); )
            {
                PUser user = (PUser)iter.next();

                if (user != null)
                {
                    if (user.getSessionsCount() == 0)
                    {
                        iter.remove();
                        synchronized (PUserNames)
                        {
                            PUserNames.remove(user.getName());
                        }
                    }
                }
                else
                {
                    iter.remove();
                    Logger.fatal("Found null user, Instance: " + name);
                }
            }
        }
    }

    /**
     * This method is used for extracting database version, if any.
     */
    public String getDatabaseVersion() throws PalioException
    {
        // Reads the VERSION row from P_CONFIG; with no such row the version is reported as
        // "0.0.0".
        Object[] row = getPalioConnector().readLine("select VALUE from P_CONFIG where KEY = 'VERSION'");
        return row == null ? "0.0.0" : (String)row[0];
    }


    //metody do wyznaczenia drzewa hierarchii elementow rol dla danego przywileju
    private final HashMap PrivsToRolesHierarchy = new HashMap(); // przywilej ID -> (lista ID roli tworzacych drzewo hierarchii roli majacych przywilej o podanym ID)


    /**
     * Rebuilds privileges to roles mapping, causing complete recalculation of subrole
     * trees that might be connected with objects.
     * 
     * @throws PalioException if any error occurs
     */
    public void rebuildPrivsToRolesHierarchy() throws PalioException
    {
        // For every role it computes that role's chain up to the root and records it under each
        // privilege the role has. For example, role 3 with parent 1 and privilege 7 stores [3, 1].
        // If role 5 without a parent also has privilege 7, the entry becomes the
        // CollectionUtils.sum of [3, 1] and [5] in a new list. The first list stored for a role is
        // shared by all of that role's privileges; merges replace it and do not modify it.
        synchronized (PrivsToRolesHierarchy)
        {
            PrivsToRolesHierarchy.clear();

            for (Iterator it = getPalioConnector().getAllRoles().iterator(); it.hasNext(); )
            {
                PRole prole = (PRole)it.next();
                LinkedList roleHierarchy = getRoleHierarchy(prole.getID());
                for (Iterator it2 = prole.getPrivsIterator(); it2.hasNext(); )
                {
                    Long currentPriv = (Long)it2.next();
                    if (!PrivsToRolesHierarchy.keySet().contains(currentPriv))
                        PrivsToRolesHierarchy.put(currentPriv, roleHierarchy);
                    else
                    {
                        LinkedList sum = new LinkedList(CollectionUtils.sum((Collection)PrivsToRolesHierarchy.get(currentPriv), roleHierarchy));
                        PrivsToRolesHierarchy.put(currentPriv, sum);
                    }
                }
            }
        }
    }


    public void clearPrivsToRolesHierarchy()
    {
        synchronized (PrivsToRolesHierarchy)
        {
            PrivsToRolesHierarchy.clear();
        }
    }


    public LinkedList getPrivRolesHierarchy(Long privID) throws PalioException
    {
        synchronized (PrivsToRolesHierarchy)
        {
            // Rebuilds lazily whenever the map is empty, so a rebuild that finds no privileges
            // leaves it empty and the next call rebuilds again. A privilege no role holds gives
            // null, and a found list is the stored one, not a copy.
            if (PrivsToRolesHierarchy.isEmpty())
                rebuildPrivsToRolesHierarchy();

            return (LinkedList)PrivsToRolesHierarchy.get(privID);
        }
    }

    /**
     * Follows getParentID from the given role to the root, for example role 3 with parent 1 and no
     * grandparent gives [3, 1]. Parent links must end in null for the loop to finish, and each
     * step goes through getRole and so through the role cache when it is on.
     */
    public LinkedList getRoleHierarchy(Long roleID) throws PalioException
    {
        LinkedList roles = new LinkedList();
        roles.add(roleID);
        Long currentRole = getRole(roleID).getParentID();
        while (currentRole != null)
        {
            roles.add(currentRole);
            currentRole = getRole(currentRole).getParentID();
        }
        return roles;
    }

    /**
     * Fills the cache directly, without checking cacheCode, cacheRole or cacheMedia, so preloading
     * fills caches that lookups may then never read.
     */
    private void putElementsToCache(HashMap cache, Collection elements)
    {
        synchronized (cache)
        {
            for (Iterator i = elements.iterator(); i.hasNext(); )
            {
                PElement element = (PElement)i.next();
                cache.put(element.getID(), element);
            }
        }
    }

    /**
     * Roles are cached and the by-code caches for tree types, objects and pages preloaded before
     * the privilege hierarchy is rebuilt. Privileges and objects are then cached, and each object
     * is precompiled with a fresh Current on this thread. Compile errors are logged per object and
     * do not stop the loop, and the finally block leaves this thread's Current null even if it
     * held one before.
     */
    public void preloadCode() throws PalioException
    {
        putElementsToCache(PPages, getPalioConnector().getAllPages());
        putElementsToCache(PRoles, getPalioConnector().getAllRoles());
        getElementByCodeCache().preload(TREE_TYPE);

        getElementByCodeCache().preload(OBJECT);
        getElementByCodeCache().preload(PAGE);

        rebuildPrivsToRolesHierarchy();
        
        
        putElementsToCache(PPrivs, getPalioConnector().getAllPrivs());
        Collection allObjects = getPalioConnector().getAllObjects();
        putElementsToCache(PObjects, allObjects);

        Current current = new Current(this);

        setCurrent(current);

        try
        {
            for (Iterator iterator = allObjects.iterator(); iterator.hasNext();)
            {
                PObject object = (PObject)iterator.next();
                try
                {
            		// Every object gets its own execution context before precompile, so
            		// compilation code reaching Current sees the object being compiled.
            		current.setObjectExecutionContext(new ObjectExecutionContext(object, null));
                    object.precompile();
                }
                catch (PalioException e)
                {
                    Logger.error(this, "Error during object compilation in preload mode (id = " + object.getID() + ", code = " + object.getCode() + "): ", e);
                }
            }
        }
        finally
        {
            setCurrent(null);
        }
    }

    /**
     * Fills the media cache and the by-code media cache whether or not cacheMedia is on.
     */
    public void preloadMedia() throws PalioException
    {
        putElementsToCache(PMedia, getPalioConnector().getAllMedia());
        getElementByCodeCache().preload(MEDIA);
    }

    // registered admin users (login -> password)
    private final HashMap adminUsers = new HashMap(1);

    /**
     * Registering a login again replaces its password.
     */
    public void registerAdmin(String login, String password)
    {
        synchronized (adminUsers)
        {
            adminUsers.put(login, password);
        }
    }

    /**
     * An unknown login gives false. The stored password is read under the lock and compared
     * afterwards with String.equals.
     */
    public boolean isAdminUser(String login, String password)
    {
        String _password;

        synchronized (adminUsers)
        {
            if (!adminUsers.containsKey(login))
            {
                return false;
            }
            _password = (String)adminUsers.get(login);
        }

        return _password.equals(password);
    }

    /**
     * Field initializer, so it runs before the constructor body; it stays unconnected until
     * registerVersionSource is called.
     */
    private ConnectableContext versionerSource =
        new ConnectableContext(VersionerMetaData.getInstance());

    public void registerVersionSource(OmeaContext source) {

        // The assert, checked only when assertions are enabled, requires that a source was not
        // connected before.
        assert !versionerSource.isConnected();
        versionerSource.connect(source);
    }


    public OmeaContext getVersionerSource() {

        return versionerSource;
    }
    
    
    private Cluster cluster = null;

    /**
     * The assert against a second setup is checked only when assertions are enabled.
     */
    public void setupCluster(int port, String password) {

        assert cluster == null;
        cluster = new Cluster(this, port, password);
    }


    /**
     * Requires setupCluster to have run first; otherwise cluster is null and the call throws a
     * NullPointerException.
     */
    public void addClusterServer(String host, int port) {

        cluster.getDispatcher().addServer(host, port);
    }


    public Cluster getCluster() {

        return cluster;
    }

    private HashMap loggers;

    /**
     * Looks up the log4j logger map passed to the constructor; an unknown name gives null.
     */
    public org.apache.log4j.Logger getLogger(String name)
    {
        return (org.apache.log4j.Logger)loggers.get(name);
    }

    /**
     * Field initializers run before the constructor body, so GroovyEngine receives this instance
     * before name, connectors or any configuration field has been set.
     */
    private final GroovyEngine groovyEngine = new GroovyEngine(this);

    public GroovyEngine getGroovyEngine()
    {
        return groovyEngine;
    }

}

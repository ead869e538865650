/*
 * Runs a network service on its own port for a Palio listener and logs users in against a Palio
 * instance chosen per call. The constructor picks the port and starts a DefaultServer whose
 * authorization delegate sends every login to doAuthorization. It then lets the subclass register
 * its services through enableAllServices. Each login names a realm, which is resolved to an
 * instance and passed to a per-instance authorization performer that subclasses supply and that is
 * created on first use. close logs the shutdown and stops the server.
 */
package palio.services;

import java.util.HashMap;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.listeners.PalioListener;
import palio.resources.PResources;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

public abstract class AbstractServiceProvider extends PalioListener {
    private final GenericServer server;
    private final int port;

    protected AbstractServiceProvider(String serviceName, Properties properties) throws PalioException {
        this(serviceName, null, properties);
    }

    protected AbstractServiceProvider(String serviceName, Instance instance, Properties properties) throws PalioException {
        super(serviceName, instance, properties);
        final String portStr = properties.getProperty("port");
        // A "port" property overrides the subclass default; it is parsed as a decimal int, so
        // "8080" gives 8080.
        port = portStr != null ? Integer.parseInt(portStr) : getDefaultPort();
        try {
            // The anonymous delegate only forwards to doAuthorization, so all login handling stays
            // in this class and its performers.
            server = new DefaultServer(port, new GenericServer.Delegate() {
                public User performAuthorization(Call call) throws OmeaException {
                    return AbstractServiceProvider.this.doAuthorization(call);
                }
            });
        } catch (OmeaException e) {
            throw new PalioException(e);
        }
        // This runs inside the superclass constructor, so subclass field initializers have not run
        // yet when the subclass's enableAllServices executes.
        enableAllServices(server);
        if (instance != null) {
            Logger.info(PResources.get("services/service-instance-started", "service", getServiceName(),
                    "instance", instance.getName(), "port", Integer.toString(port)));
        } else {
            Logger.info(PResources.get("services/service-started", "service", getServiceName(),
                    "port", Integer.toString(port)));
        }
    }

    public String info() {
        // Appends the server's call count to the listener's own info text.
        return new StringBuffer(128).append(super.info()).append(" count: ").append(server.getCallCount()).toString();
    }

    public void close() {
        Logger.info(PResources.get("services/service-shutdown", "service", getServiceName(), "port", Integer.toString(port)));
        server.shutdown();
    }

    protected abstract int getDefaultPort();

    protected String getServiceName() {
        // Strips the package, so a.b.MyProvider gives MyProvider; a name with no dot is returned
        // unchanged.
        String name = getClass().getName();
        // leave the simple name
        int x = name.lastIndexOf(".");
        return x == -1 ? name : name.substring(x + 1);
    }

    protected abstract AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance);

    /**
     * Holds the login logic and any cache for one instance; one is created per instance and kept
     * in authorizationPerformers.
     */
    protected abstract class AbstractAuthorizationPerformer {
        protected final Instance instance;

        public AbstractAuthorizationPerformer(Instance instance) {
            this.instance = instance;
        }

        public abstract PalioUser loginIntoService(String login, String password) throws PalioException;

        public abstract void clearCache();
    }

    protected abstract void enableAllServices(GenericServer server);

    private PalioUser doAuthorization(Call call) throws OmeaException {
        // The call payload is read as an array of realm, login and password in that order; a null
        // or empty array yields no user rather than an error.
        Object[] log = (Object[]) call.listenTo();
        if (log == null || log.length == 0) return null;

        String login = (String) log[1];
        String password = (String) log[2];
        String realm = (String) log[0];

        Instance instance = Instance.getInstance(realm);
        try {
            // An unknown realm and any login failure both surface as PalioException and are
            // rewrapped as OmeaException for the server.
            if (instance == null) {
                throw new PalioException(PResources.get("services/no-such-instance", "name", realm));
            }
            return getAuhorizationPerformer(instance).loginIntoService(login, password);
        } catch (PalioException e) {
            throw new OmeaException(e);
        }
    }

    /**
     * Maps each Instance to its performer; every access is synchronized on the map itself.
     */
    private final HashMap authorizationPerformers = new HashMap();

    public final void clearAuthorizationCache(Instance instance) {
        synchronized (authorizationPerformers) {
            AbstractAuthorizationPerformer performer = (AbstractAuthorizationPerformer) authorizationPerformers.get(instance);
            // There is nothing to clear until a login has happened for this instance, because
            // performers are created only on first use.
            if (performer == null) return;
            performer.clearCache();
        }
    }

    private AbstractAuthorizationPerformer getAuhorizationPerformer(Instance instance) throws PalioException {
        // A provider built for one instance rejects logins for any other instance, while one built
        // without an instance accepts every realm.
        if (this.instance != null && this.instance != instance) {
            throw new PalioException(PResources.get("services/instance-not-allowed", "name", instance.getName()));
        }
        AbstractAuthorizationPerformer authorizationPerformer;
        // Lookup and creation happen under one lock, so concurrent first logins for an instance
        // share one performer.
        synchronized (authorizationPerformers) {
            authorizationPerformer = (AbstractAuthorizationPerformer) authorizationPerformers.get(instance);
            if (authorizationPerformer == null) {
                authorizationPerformer = createAuthorizationPerformer(instance);
                authorizationPerformers.put(instance, authorizationPerformer);
            }
        }
        return authorizationPerformer;
    }
}

package palio.listeners;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.AbstractServiceProvider;
import palio.services.ServiceCenter;
import palio.services.designer.DesignerServices;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.net.GenericServer;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.ServiceMultiplexer;
import torn.omea.net.User;

/**
 * The designer service: the server the jPALIO Designer connects to (default port 5465). Started from
 * config.xml it serves every instance, each user the instance he logged into; from an instance file,
 * that instance only. A user logs in with {instance, login, password}: an administrator of the instance
 * file, or a designer user of DS_USERS that is not locked; an anonymous user reaches palio.commons only.
 */
public class DesignerService extends AbstractServiceProvider {
    /** The services of an instance; palio.admin-users is for its administrators only. */
    private static final String[] SERVICES = {"palio.instance", "palio.designer-sql", "palio.compiler", "palio.executor",
            "palio.patches", "palio.modules", "palio.admin-users", "palio.connectors", "palio.scheduler", "palio.versioner-sql",
            "palio.versioner-source-sql", "palio.versioner-files"};

    public DesignerService(String name, Instance instance, Properties properties) throws PalioException {
        super(name, instance, properties);
    }

    protected int getDefaultPort() {
        return 5465;
    }

    protected AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance) {
        return new AbstractAuthorizationPerformer(instance) {
            public PalioUser loginIntoService(String login, String password) throws PalioException {
                if (instance.isAdminUser(login, password)) {
                    return new AdminUser(login, instance.getName());
                }
                SQLConnector connector = (SQLConnector) instance.getPalioConnector();
                Object[] user = connector.readLine("select ID, FIRST_NAME, LAST_NAME from DS_USERS where LOGIN = ? and PASSWORD = ?"
                        + " and (LOCKED is null or LOCKED <> 'Y')", new Object[]{login, ServiceCenter.hash(instance, password)});
                if (user == null) {
                    throw new PalioException("Wrong login or password of " + login);
                }
                Set roles = new TreeSet();
                for (Iterator i = connector.read("select SYSTEM_ID from DS_ROLES where DS_USER_ID = ?", new Object[]{user[0]}).iterator(); i.hasNext();) {
                    roles.add(((Object[]) i.next())[0]);
                }
                return new DesignerUser((Long) user[0], login, instance.getName(), user[1] + " " + user[2], roles);
            }

            public void clearCache() {
                // users are read at each log-in
            }
        };
    }

    protected void enableAllServices(final GenericServer server) {
        server.enableStandardUtilities();
        server.setServiceProvider("palio.commons", new ServiceCenter(instance));
        for (int i = 0; i < SERVICES.length; i++) {
            final String service = SERVICES[i];
            ServiceAgent agent = instance != null ? DesignerServices.createAgent(service, instance, server) : new ServiceMultiplexer() {
                protected Object getUserGroup(User user) {
                    return ((PalioUser) user).getInstanceName();
                }

                protected ServiceAgent createServiceForUserGroup(Object group) {
                    return DesignerServices.createAgent(service, Instance.getInstance((String) group), server);
                }
            };
            server.setServiceProvider(service, ServerUtils.checkUserClass(service.equals("palio.admin-users") ? AdminUser.class : PalioUser.class, agent));
        }
    }
}

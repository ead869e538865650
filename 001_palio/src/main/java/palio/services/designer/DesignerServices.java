/*
 * Keeps one designer context and one versioner context per instance in static maps, each created
 * lazily under its map's lock, and builds the agent for a named designer service. SQL-backed
 * services share these contexts through OmeaServiceAgent, broadcasting only to users of the same
 * instance; the remaining service names go to handle. The designer context writes a DS_HISTORY row
 * per created, changed or deleted object and clears affected instance cache entries when a
 * transaction's notice confirmation is created.
 */
package palio.services.designer;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.SQLConnector;
import palio.modules.core.Module;
import palio.services.PalioInstanceAgent;
import palio.services.SQLConnectorContext;
import palio.services.ServiceCenter;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.portal.agents.VersionFilesServiceAgent;
import palio.services.portal.agents.VersionerDatabase;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.BroadcastHandler;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * The designer services of an instance: its designer omea context over the palio database (one per instance,
 * shared by every designer server and by the agents that notify changes), and the agent of each service.
 */
public class DesignerServices {
    // pools whose objects the instance caches, and the cache of each
    private static final String[] CACHED_POOLS = {"types", "objects", "object tags", "pages", "pages privs", "mime types",
            "media", "media contents", "privs", "roles", "privs roles"};
    /**
     * Parallel to CACHED_POOLS: the cache at each index serves the pool at the same index, so both
     * arrays must change together; e.g. "media contents" at index 7 maps to Instance.MEDIA.
     */
    private static final int[] CACHES = {Instance.TREE_TYPE, Instance.OBJECT, Instance.OBJECT, Instance.PAGE, Instance.PAGE,
            Instance.MIME_TYPE, Instance.MEDIA, Instance.MEDIA, Instance.PRIV, Instance.ROLE, Instance.ROLE};

    /**
     * Keyed by Instance; entries are only ever added here, so each instance keeps its context once
     * created.
     */
    private static final HashMap servers = new HashMap();
    private static final HashMap versioners = new HashMap();

    /** The designer context of the instance (palio.designer-sql). */
    public static SQLConnectorContext getPalioDesignerServer(Instance instance) {
        // Lookup and creation both run under the map's lock, so two callers can't create two
        // contexts for one instance.
        synchronized (servers) {
            SQLConnectorContext server = (SQLConnectorContext) servers.get(instance);
            if (server == null) {
                server = new PalioDesignerContext(instance);
                servers.put(instance, server);
            }
            return server;
        }
    }

    /** The versioner context of the instance (palio.versioner-sql); a version created through it gets its create-date. */
    public static SQLConnectorContext getVersionerServer(Instance instance) {
        synchronized (versioners) {
            SQLConnectorContext server = (SQLConnectorContext) versioners.get(instance);
            if (server == null) {
                server = new SQLConnectorContext(new VersionerDatabase((SQLConnector) instance.getPalioConnector())) {
                    protected void performLogOperations(SQLConnector connector, Set created, Set changed, Set deleted) throws PalioException {
                        // A null created set means nothing to date; changed and deleted objects
                        // are not touched here.
                        for (Iterator ids = created != null ? created.iterator() : Collections.EMPTY_SET.iterator(); ids.hasNext();) {
                            SimplePool.Id id = (SimplePool.Id) ids.next();
                            // Only new objects of the versions pool get CREATE_DATE, set to the
                            // server's current time.
                            if (id.getPool().getId().equals("versions")) {
                                connector.write("update DS_VERSIONS set CREATE_DATE = ? where ID = ?", new Object[]{
                                        new Timestamp(System.currentTimeMillis()), id.getKey()});
                            }
                        }
                    }
                };
                versioners.put(instance, server);
            }
            return server;
        }
    }

    /** The agent of the instance's designer service of that name on the server. */
    public static ServiceAgent createAgent(final String service, final Instance instance, Server server) {
        // Services with their own agent classes are matched first; the broadcast handler below is
        // built only for the remaining names.
        if (service.equals("palio.instance")) return new PalioInstanceAgent(instance);
        if (service.equals("palio.compiler")) return new PalioCompilerServiceAgent(instance);
        if (service.equals("palio.executor")) return new PalioExecutorServiceAgent(instance, server, service);
        if (service.equals("palio.patches")) return new PatchesServiceAgent(instance);
        if (service.equals("palio.versioner-files")) return new VersionFilesServiceAgent(instance, server);
        BroadcastHandler users = new BroadcastHandler() {
            // Messages never go to anonymous users, and go to a user only when the user's instance
            // name equals this instance's; the cast expects every user to be a PalioUser.
            public boolean sendToAnonymous(Object message) {
                return false;
            }

            public boolean sendToUser(User user, Object message) {
                return instance.getName().equals(((PalioUser) user).getInstanceName());
            }
        };
        if (service.equals("palio.designer-sql")) return new OmeaServiceAgent(getPalioDesignerServer(instance), server, service, users);
        if (service.equals("palio.versioner-sql")) return new OmeaServiceAgent(getVersionerServer(instance), server, service, users);
        if (service.equals("palio.versioner-source-sql")) {
            // the instance's <versioner><source>, read only; without one each question answers with an error
            return new OmeaServiceAgent(new SecureContext(instance.getVersionerSource()) {
                protected boolean canRead(OmeaPool pool) {
                    return true;
                }
            }, server, service, users);
        }
        // Any other service name gets a generic agent that answers with handle's result, or with
        // the exception converted by PalioException.putException, so an error of handle reaches
        // the caller as the answer.
        return new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                try {
                    call.say(handle(service, instance, request));
                } catch (Exception e) {
                    call.say(PalioException.putException(e));
                }
            }

            public void addNotificationListener(User user) {
            }

            public void removeNotificationListener(User user) {
            }
        };
    }

    /** The answer of palio.modules, palio.scheduler, palio.admin-users or palio.connectors. */
    private static Object handle(String service, Instance instance, Object request) throws PalioException {
        if (service.equals("palio.modules")) {
            // A null request lists every module with its version; any other request is a module
            // name and answers with one entry per element of that module's description.
            if (request == null) {
                Set names = instance.getModuleNames();
                PalioModuleEntry[] modules = new PalioModuleEntry[names.size()];
                int i = 0;
                for (Iterator iterator = names.iterator(); iterator.hasNext(); i++) {
                    String name = (String) iterator.next();
                    modules[i] = new PalioModuleEntry(name, instance.getModule(name).getVersion());
                }
                return modules;
            }
            // Each description element is cast to Method, so a module must describe itself with
            // Method objects.
            Object[] methods = instance.getModule((String) request).getDescription();
            PalioFunctionEntry[] functions = new PalioFunctionEntry[methods.length];
            for (int i = 0; i < methods.length; i++) {
                functions[i] = new PalioFunctionEntry((Method) methods[i]);
            }
            return functions;
        }
        if (service.equals("palio.scheduler")) {
            Object[] task = (Object[]) request;
            // task[0] equal to "STOP" stops the scheduled task whose ID is task[1]; any other
            // value returns that task's state instead.
            if ("STOP".equals(task[0])) {
                instance.getScheduler().stop((Long) task[1]);
                return CallParts.CONFIRMATION;
            }
            return instance.getScheduler().getState((Long) task[1]);
        }
        SQLConnector palio = (SQLConnector) instance.getPalioConnector();
        // The request array carries the login at 1, first and last name at 2 and 3, the password
        // at 4 and the description at 5; element 0 is not read.
        if (service.equals("palio.admin-users")) {
            Object[] user = (Object[]) request;
            // The new ID comes from the DS_USERS_S sequence before the insert, the password is
            // stored through the same hash ServiceCenter checks against, and the new user starts
            // unlocked.
            Long id = palio.getSequence("DS_USERS_S");
            palio.write("insert into DS_USERS (ID, LOGIN, PASSWORD, CREATE_DATE, FIRST_NAME, LAST_NAME, DESCRIPTION, LOCKED)"
                    + " values (?, ?, ?, ?, ?, ?, ?, 'N')", new Object[]{id, user[1], ServiceCenter.hash(instance, (String) user[4]),
                    new Timestamp(System.currentTimeMillis()), user[2], user[3], user[5]});
            // The designer context is told of the new row as an external transaction and the
            // notice is confirmed at once, so the context learns of a row written outside it.
            getPalioDesignerServer(instance).createExternalTransactionNotice(
                    Collections.singleton(PalioMetaData.designerUsers().getObjectId(id)), null, null).confirmNoticeDelivered();
            return id;
        }
        // Here the request, not the service name, is tested: any service not matched above answers
        // the string "palio.connectors" with each connector name mapped to its class name.
        if ("palio.connectors".equals(request)) {
            HashMap connectors = new HashMap();
            for (Iterator i = instance.getConnectors().entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                connectors.put(entry.getKey(), entry.getValue().getClass().getName());
            }
            return connectors;
        }
        // Otherwise the request is a query array: connector name, SQL text, then a Long and an
        // Integer passed on to read; the connector must be an SQLConnector.
        Object[] query = (Object[]) request;
        Connector connector = instance.getConnector((String) query[0]);
        if (!(connector instanceof SQLConnector)) {
            throw new PalioException("Connector " + query[0] + " does not run SQL");
        }
        return ((SQLConnector) connector).read((String) query[1], ((Long) query[2]).longValue(), ((Integer) query[3]).intValue());
    }

    /**
     * The designer context: each change is written to DS_HISTORY under the designer user's current patch, and
     * the changed elements leave the instance's caches once committed.
     */
    private static final class PalioDesignerContext extends SQLConnectorContext {
        private final Instance instance;

        PalioDesignerContext(Instance instance) {
            super(new PalioDatabase((SQLConnector) instance.getPalioConnector()));
            this.instance = instance;
        }

        /**
         * The patch and timestamp are read once and shared by every DS_HISTORY row written in this
         * call; without a DesignerUser both the user ID and the patch are null.
         */
        protected void performLogOperations(SQLConnector connector, Set created, Set changed, Set deleted) throws PalioException {
            User user = ServerUtils.getUser();
            Long userId = user instanceof DesignerUser ? ((DesignerUser) user).getId() : null;
            Object[] patch = userId != null ? connector.readLine("select CURRENT_PATCH_ID from DS_USERS where ID = ?", new Object[]{userId}) : null;
            Timestamp now = new Timestamp(System.currentTimeMillis());
            // The index in this array picks the operation letter: 0 created gives C, 1 changed
            // gives U, 2 deleted gives D.
            Set[] operations = {created, changed, deleted};
            for (int i = 0; i < operations.length; i++) {
                // A null set means no objects of that kind.
                if (operations[i] == null) continue;
                for (Iterator ids = operations[i].iterator(); ids.hasNext();) {
                    OmeaObjectId id = (OmeaObjectId) ids.next();
                    connector.write("insert into DS_HISTORY (ID, OBJECT_POOL, OBJECT_ID, OPERATION_TYPE, OPERATION_DATE, PATCH_ID, USER_ID)"
                            + " values (?, ?, ?, ?, ?, ?, ?)", new Object[]{connector.getSequence("DS_HISTORY_S"), id.getPool().getId(),
                            key(id), "CUD".substring(i, i + 1), now, patch != null ? patch[0] : null, userId});
                }
            }
        }

        /** DS_HISTORY.OBJECT_ID: the key, "left:right" for a pair (QueryUtils.parseId reads it). */
        private static String key(OmeaObjectId id) {
            // Pairs are encoded recursively, so a pair whose left key is 5 and right key is 12
            // gives "5:12".
            if (id instanceof PairPool.Id) {
                return key(((PairPool.Id) id).getLeft()) + ':' + key(((PairPool.Id) id).getRight());
            }
            return String.valueOf(((SimplePool.Id) id).getKey());
        }

        protected TransactionNoticeDeliverConfirmation createTransactionNoticeDeliverConfirmation(Object id, Set created, Set changed, Set deleted) {
            Set[] operations = {created, changed, deleted};
            for (int i = 0; i < operations.length; i++) {
                if (operations[i] == null) continue;
                for (Iterator ids = operations[i].iterator(); ids.hasNext();) {
                    OmeaObjectId object = (OmeaObjectId) ids.next();
                    // Pools outside CACHED_POOLS aren't cached by the instance and are skipped.
                    int pool = Arrays.asList(CACHED_POOLS).indexOf(object.getPool().getId());
                    if (pool < 0) continue;
                    // For a pair id one side names the cached element: the right side when the
                    // pool's cache is ROLE, the left side otherwise.
                    if (object instanceof PairPool.Id) {
                        object = CACHES[pool] == Instance.ROLE ? ((PairPool.Id) object).getRight() : ((PairPool.Id) object).getLeft();
                    }
                    // The key is cast to Long, so every cached pool must have Long keys.
                    instance.clear(CACHES[pool], (Long) ((SimplePool.Id) object).getKey());
                    // A role or privilege change also clears the privileges-to-roles hierarchy,
                    // since that hierarchy joins roles to their privileges.
                    if (CACHES[pool] == Instance.ROLE || CACHES[pool] == Instance.PRIV) instance.clearPrivsToRolesHierarchy();
                }
            }
            return super.createTransactionNoticeDeliverConfirmation(id, created, changed, deleted);
        }
    }
}

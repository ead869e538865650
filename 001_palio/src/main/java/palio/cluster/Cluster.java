/*
 * Each Cluster opens the cluster port, registers an agent that passes calls to receive, and starts
 * the dispatcher. The send methods queue local session changes as Object arrays; the dispatcher
 * thread sends each one in turn to every server given to addServer, while querySessionParams asks
 * those servers synchronously, one by one. Incoming calls pass the password check, then receive
 * applies them to this instance's cached elements and returns the answer; close stops the port,
 * then the dispatcher and its clients.
 */
package palio.cluster;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.pelements.PSession;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.DefaultServer;
import torn.omea.net.DefaultTimeouts;
import torn.omea.net.GenericClient;
import torn.omea.net.GenericServer;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

/**
 * Session replication between the servers of a cluster: the cluster port takes the other servers' messages {kind, ID, ...}
 * (authenticated by the cluster password), the Dispatcher sends this server's ones to them.
 */
public final class Cluster {
    /**
     * Name under which the port registers the service and under which the dispatcher calls it, so
     * every server of the cluster must use the same one.
     */
    private static final String SERVICE = "palio.cluster";

    private final Instance instance;
    private final String password;
    private final GenericServer server;
    private final Dispatcher dispatcher = new Dispatcher();

    public Cluster(Instance instance, int port, final String password) {
        this.instance = instance;
        this.password = password;
        try {
            server = new DefaultServer(port, new GenericServer.Delegate() {
                public User performAuthorization(Call call) throws OmeaException {
                    // The client side says the cluster password in its authorization step (see
                    // Dispatcher.addServer); Objects.equals makes two null passwords match.
                    if (!Objects.equals(password, call.listenTo())) {
                        throw new OmeaException("Wrong cluster password");
                    }
                    return null;
                }
            });
        } catch (OmeaException e) {
            // A failure to open the port is rethrown unchecked with the port number, so
            // constructing the Cluster fails.
            throw new RuntimeException("Cluster port " + port, e);
        }
        server.setServiceProvider(SERVICE, new ServiceAgent() {
            public void handleCall(Object request, Call call) throws OmeaException {
                // The request is the message array from another server's dispatcher or query;
                // receive's result, including a PalioException it caught, becomes the answer.
                call.say(receive((Object[]) request));
            }

            public void addNotificationListener(User subscriber) {
            }

            public void removeNotificationListener(User subscriber) {
            }
        });
        Threads.startAsynchronous("jPALIO - " + instance.getName() + " - cluster dispatcher", true, dispatcher);
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The parameters of a session live on another server, or null. */
    public HashMap querySessionParams(Long sessionID) {
        return dispatcher.query(sessionID);
    }

    public void sendSessionActivated(Long sessionID, Date lastActivated) {
        dispatcher.send(new Object[]{"ACTIVATED", sessionID, lastActivated});
    }

    public void sendSessionLogout(Long sessionID, Date logoutDate) {
        dispatcher.send(new Object[]{"LOGOUT", sessionID, logoutDate});
    }

    public void sendSessionParameter(Long sessionID, String name, Object value) {
        dispatcher.send(new Object[]{"PARAM", sessionID, name, value});
    }

    /** A role given to or taken from a user (element type Instance.USER) or a session (Instance.SESSION). */
    public void sendAddOrRemoveRoleAuthorization(boolean add, int elemType, Long ID, Long roleID, Long regionID) {
        // Message layout: kind, ID, add flag, element type, role ID, region ID; receive reads the
        // flag at index 2 and the role ID at index 4.
        dispatcher.send(new Object[]{"ROLE", ID, Boolean.valueOf(add), Integer.valueOf(elemType), roleID, regionID});
    }

    /** Stops taking and sending messages. */
    public void close() {
        // The port closes first, so no more messages come in while the dispatcher stops and its
        // clients shut down.
        server.shutdown();
        dispatcher.close();
    }

    /**
     * Applies a message of another server to this instance's cached element; answers CONFIRMATION, the parameters
     * of a session for PARAMS, or the error.
     */
    private Object receive(Object[] message) {
        // Sets this instance as current for the call's thread; the finally block frees that
        // thread's resources again.
        Instance.setCurrent(new Current(instance, ErrorFormatter.HTML_STYLE));
        try {
            String kind = (String) message[0];
            // Every kind carries the element ID at index 1; for a user role it is a user ID, and
            // the lookup result is not used.
            PSession session = instance.getCachedSession((Long) message[1]);
            if ("PARAMS".equals(kind)) {
                // Only a live session answers with its parameters; anything else answers null,
                // which Dispatcher.query passes over.
                return session != null && session.isAlive() ? session.getParams() : null;
            } else if ("ROLE".equals(kind) && ((Integer) message[3]).intValue() == Instance.USER) {
                instance.clear(Instance.USER, (Long) message[1]); // read again, with its roles, from the database
            } else if (session == null) {
                // not used on this server: it reads the session from the database when needed
            } else if ("ACTIVATED".equals(kind)) {
                session.activateExternal((Date) message[2]);
            } else if ("LOGOUT".equals(kind)) {
                session.logoutExternal((Date) message[2]);
            } else if ("PARAM".equals(kind)) {
                session.setParamExternal((String) message[2], message[3]);
            } else if (((Boolean) message[2]).booleanValue()) {
                // Adding a role to a session is only logged; a removal, in the last branch, is
                // applied.
                Logger.warn(instance, "Cluster: a role given to session " + message[1] + " is not applied here");
            } else {
                session.removeRole((Long) message[4]);
            }
            return CallParts.CONFIRMATION;
        } catch (PalioException e) {
            // The exception is returned, not thrown, so it travels back as the call's answer.
            return e;
        } finally {
            instance.clearThreadResources();
        }
    }

    /** The other servers of the cluster; sends the messages to them in order, from a thread of its own. */
    public final class Dispatcher implements Runnable {
        /**
         * Insertion-ordered, so servers are asked in the order they were added; adding the same
         * host and port again replaces the client and keeps its place.
         */
        private final Map servers = new LinkedHashMap(); // "host:port" -> Client
        /**
         * FIFO queue of pending messages; it is also the monitor that send, run and close wait and
         * notify on.
         */
        private final LinkedList messages = new LinkedList();
        /**
         * Guarded by the messages lock; once it is set, run returns at its next check even if
         * messages are still queued.
         */
        private boolean closed = false;

        public void addServer(String host, int port) {
            Client client = new DefaultClient(host, port, 4, new GenericClient.Delegate() {
                public void subscriptionStarted() {
                }

                public void subscriptionFailed(OmeaException e) {
                }

                public void authorization(Call call) throws OmeaException {
                    call.say(password);
                }
            }, new DefaultTimeouts());
            synchronized (servers) {
                servers.put(host + ':' + port, client);
            }
        }

        private ArrayList servers() {
            synchronized (servers) {
                // The snapshot under the lock lets query, run and close make network calls without
                // holding it while addServer runs.
                return new ArrayList(servers.entrySet());
            }
        }

        HashMap query(Long sessionID) {
            for (Iterator iter = servers().iterator(); iter.hasNext(); ) {
                Map.Entry server = (Map.Entry) iter.next();
                try {
                    // The first HashMap answer wins; a null, a confirmation or an error answer
                    // moves on to the next server.
                    Object params = CallCases.query((Client) server.getValue(), SERVICE, new Object[]{"PARAMS", sessionID}).call();
                    if (params instanceof HashMap) {
                        return (HashMap) params;
                    }
                } catch (OmeaException e) {
                    Logger.warn(instance, "Cluster server " + server.getKey() + " did not answer: " + e);
                }
            }
            // Null when no server knows a live session with that ID, or none answered.
            return null;
        }

        void send(Object[] message) {
            synchronized (messages) {
                messages.add(message);
                messages.notify();
            }
        }

        public void run() {
            while (true) {
                Object[] message;
                synchronized (messages) {
                    while (messages.isEmpty() && !closed) {
                        try {
                            messages.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (closed) {
                        return;
                    }
                    // Taken while holding the lock but sent after releasing it, so send never
                    // waits on the network.
                    message = (Object[]) messages.removeFirst();
                }
                // Each message goes to every server once; a failure is logged and not retried, and
                // with no servers added the message goes nowhere.
                for (Iterator iter = servers().iterator(); iter.hasNext(); ) {
                    Map.Entry server = (Map.Entry) iter.next();
                    try {
                        CallCases.message((Client) server.getValue(), SERVICE, message).call();
                    } catch (OmeaException e) {
                        Logger.warn(instance, "Cluster server " + server.getKey() + " did not take " + message[0] + ' ' + message[1] + ": " + e);
                    }
                }
            }
        }

        void close() {
            synchronized (messages) {
                closed = true;
                messages.notify();
            }
            for (Iterator iter = servers().iterator(); iter.hasNext(); ) {
                ((Client) ((Map.Entry) iter.next()).getValue()).shutdown();
            }
        }
    }
}

/*
 * Keeps a bounded pool of connections for request/response calls, plus one separate connection
 * that receives pushed notifications. Free slots sit in a priority queue that holds either idle
 * open connections or placeholder strings. newCall takes an entry and either reuses the connection
 * or opens and authorizes a new one, selecting the requested service on it; finishCall puts the
 * entry back. Subclasses supply createConnection. Registering the first reader starts a daemon
 * thread that opens the listening connection, dispatches notifications by service path and retries
 * after failures. shutdown sets the free queue to null, which calls and the listener thread test
 * as the shut-down flag, and then closes every connection it knows of.
 */
package torn.omea.net;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;
import torn.omea.utils.TraceableThread;

abstract public class GenericClient implements Client {

    protected final String host;
    protected final int port;
    /**
     * Sets how many placeholder entries the queue starts with, and so caps how many pooled
     * connections can be handed out at once. The listening connection is not counted.
     */
    private final int maxConnections;
    protected final Delegate delegate;
    private final Timeouts timeouts;

    /**
     * Holds idle Call objects or "EMPTY_SLOT" strings. Free entries plus busy connections stay at
     * maxConnections as long as each taken entry is given back. Null after shutdown, and read or
     * replaced only while holding this object's lock.
     */
    private BlockingQueue freeConnections;
    /**
     * Connections currently handed out, kept so that shutdown can close them too.
     */
    private ArrayList busyConnections;

    public GenericClient(String host, int port, int maxConnections, Delegate delegate, Timeouts timeouts) {
        this.host = host;
        this.port = port;
        this.maxConnections=maxConnections;
        this.delegate = delegate;
        this.timeouts = timeouts;

        // The non-final fields are set under the same lock that every later reader takes.
        synchronized (this) {
            freeConnections = createQueue();
            busyConnections = new ArrayList(this.maxConnections);
        }
    }

    /**
     * forCall is true for pooled call connections and false for the listening connection opened by
     * Listener.
     */
    protected abstract Connection createConnection(boolean forCall) throws OmeaException; 

    private BlockingQueue createQueue()  {
        // open connections are handed out before empty slots
        PriorityBlockingQueue queue = new PriorityBlockingQueue(maxConnections, new Comparator() {
            public int compare(Object o, Object o1) {
                // Calls rank 0 and every other entry ranks 1. For a queue holding [EMPTY_SLOT,
                // conn], poll therefore returns conn. Two entries of the same rank come out in no
                // fixed order.
                int first = o instanceof Call ? 0 : 1;
                int second = o1 instanceof Call ? 0 : 1; 
                return first - second; 
            }
        });
        // A placeholder stands for permission to open one new connection when none is idle.
        for (int i=0; i<maxConnections; i++) {
            queue.offer("EMPTY_SLOT"); 
        }
        return queue;
    }

    /**
     * A leased connection: startUsing and stopUsing bracket each lease, and tryFinish is what this
     * class calls to close it.
     */
    protected interface Connection extends Call {
        void tryFinish();
        void restart() throws IOException;
        Object listenToNoCloseOnTimeout() throws OmeaIOException;
        boolean isRunning();
        void startUsing(boolean allowManyThreads);
        void stopUsing();
        void setAuthorizedUser(User user);
    }

    /**
     * After authorization returns, the code reads the next reply as a User, so authorization must
     * leave such a reply pending on the call.
     */
    public interface Delegate {
        void subscriptionStarted();
        void subscriptionFailed(OmeaException e);
        void authorization(Call call) throws OmeaException;
    }

    /**
     * Returns the connection itself if it is still running, otherwise a placeholder, so the slot
     * count is kept either way. After shutdown nothing is returned to the pool.
     */
    public synchronized void finishCall(Call call) {
        Connection connection = (Connection) call;
        connection.stopUsing();
        busyConnections.remove(call);
        if (freeConnections != null) {
            freeConnections.offer(connection.isRunning() ? call : "EMPTY_SLOT");
        }
    }

    /**
     * Reopens the same connection object, logs in again, then re-selects the service that was
     * active before the restart.
     */
    public void restartCall(Call call) throws OmeaException {
        synchronized (this) {
            if (freeConnections == null) {
                throw OmeaErrors.connectionShutdown();
            }
        }
        try {
            Connection connection = (Connection) call;
            connection.restart();

            // Removing the record first makes handleServiceChange see no previous service, so it
            // sends the plain service name without a SERVICE_CHANGE prefix.
            String lastService = (String) services.remove(call);
            call.setListenTimeout(timeouts.authorizationTimeout());
            delegate.authorization(call);
            // The login reply is awaited under the authorization timeout before the normal timeout
            // is restored.
            connection.setAuthorizedUser((User) CallParts.listenForResultOrError(call));
            call.setListenTimeout(timeouts.defaultTimeout());

            if (lastService != null) {
                handleServiceChange(call, lastService);
            }
            
        } catch (IOException e) {
            throw new OmeaIOException(e);
        }
    }

    /**
     * Only fetching the reference needs the lock. newCall polls outside it, so a long wait does
     * not block finishCall from offering entries back.
     */
    private synchronized BlockingQueue getFreeConnectionsQueue() throws OmeaException {
        if (freeConnections == null) {
            throw OmeaErrors.connectionShutdown();
        } else {
            return freeConnections;
        }
    }

    public Call newCall(String path, boolean allowManyThreads) throws OmeaException {
        return newCall(path, timeouts.waitingForFreeCall(), allowManyThreads);
    }

    public Call newCall(String path, TimePeriod timeout) throws OmeaException {
        return newCall(path, timeout, false);
    }

    public Call newCall(String path) throws OmeaException {
        return newCall(path, timeouts.waitingForFreeCall(), false);
    }

    /**
     * The count of timeout is treated as milliseconds. A null from poll means no entry arrived in
     * time.
     */
    public Call newCall(String service, TimePeriod timeout, boolean allowManyThreads) throws OmeaException {
        BlockingQueue connectionsQueue;

        while (true) {
            try {
                connectionsQueue = getFreeConnectionsQueue();
                Object possiblyConnection = connectionsQueue.poll(timeout.getCount(), TimeUnit.MILLISECONDS);
                if (possiblyConnection == null) {
                    throw OmeaErrors.waitingForFreeCallTimeout();
                }
                return getCall(possiblyConnection, service, allowManyThreads);
            } catch (InterruptedException e) {
                // After an interrupt the loop fetches the queue again, so a shutdown in between
                // yields connectionShutdown, and the wait restarts with the full timeout.
                e.printStackTrace();
            }
        }

    }

    /**
     * Maps each connection to the service name last sent on it.
     */
    private final ConcurrentHashMap services = new ConcurrentHashMap();

    /**
     * Sends nothing when the service is unchanged. For example, with "/a" recorded and "/b"
     * requested, it says SERVICE_CHANGE, then "/b", and records "/b". A first selection sends only
     * the name.
     */
    private void handleServiceChange(Call connection, String service) throws OmeaException {
        String lastService = (String) services.get(connection);

        if (lastService == null || !lastService.equals(service)) {
            if (lastService != null) {
                connection.say(CallParts.SERVICE_CHANGE);
            }
            connection.say(service);
            services.put(connection, service);
        }

    }    

    /**
     * Reuses an idle connection when possible, and otherwise opens and authorizes a new one for
     * the given service.
     */
    private Call getCall(Object possiblyConnection, String service, boolean allowManyThreads) throws OmeaException {
        if (possiblyConnection instanceof Call) {
            Connection call = (Connection) possiblyConnection;
            try {
                call.startUsing(allowManyThreads);
                call.setListenTimeout(timeouts.defaultTimeout());
                handleServiceChange(call, service);
                synchronized (this) {
                    busyConnections.add(possiblyConnection);
                }
                return call;
            } catch (OmeaException e) {
                call.stopUsing();
                call.tryFinish();
                possiblyConnection = "EMPTY_SLOT";
            }
        }

        // At this point possiblyConnection is always a placeholder string, because a reused
        // connection either returned or was replaced above.
        Connection session;
        try {
            session = createConnection(true);
        } catch (OmeaException e) {
            // Puts the placeholder back so a failed open does not lose a slot.
            synchronized (this) {
                if (freeConnections != null) {
                    freeConnections.offer(possiblyConnection);
                }
            }
            throw e;
        }

        try {
            session.startUsing(allowManyThreads);
            session.setListenTimeout(timeouts.authorizationTimeout());

            delegate.authorization(session);
            session.setAuthorizedUser((User)CallParts.listenForResultOrError(session));

            session.setListenTimeout(timeouts.defaultTimeout());

            handleServiceChange(session, service);

            // Recorded as busy only after authorization and service selection both succeed.
            synchronized (this) {
                busyConnections.add(session);                
            }
        } catch (OmeaException e) {
            // Closes the half-set-up connection and restores the slot before rethrowing.
            session.stopUsing();
            session.tryFinish();
            synchronized (this) {
                if (freeConnections != null) {
                    freeConnections.offer(possiblyConnection);
                }
            }
            throw e;
        }

        return session;
    }    


    public synchronized boolean isOperating() {
        return freeConnections != null;
    }

    /**
     * Collects the free, busy and listening connections under the lock, then closes them outside
     * it. Placeholders are skipped by the instanceof test. A second call throws because the queue
     * is already null.
     */
    public void shutdown() {
        ArrayList connectionsToClose = new ArrayList(maxConnections);

        synchronized (this) {

            if (freeConnections == null) {
                throw new RuntimeException("Idiot");
            }

            freeConnections.drainTo(connectionsToClose);
            freeConnections = null;

            connectionsToClose.addAll(busyConnections);
            busyConnections.clear();

            if (listeningSession!=null ) {connectionsToClose.add(listeningSession);}
        }

        int s = connectionsToClose.size();
        for (int i = 0; i < s; i++) {
            Object connection = connectionsToClose.get(i);
            if (connection instanceof Connection) {
                ((Connection) connection).tryFinish();
            }
        }

    }

    /**
     * Maps a service path to the consumer of its notifications.
     */
    private final ConcurrentHashMap listeners = new ConcurrentHashMap();
    private Connection listeningSession = null;

    /**
     * When the put leaves exactly one entry, a Listener is constructed, and it starts itself.
     */
    public void setReaderForService(String path, NotificationConsumer listener) {
        synchronized (this) {
            listeners.put(path, listener);
            if (listeners.size() == 1) {
                new Listener();
            }
        }
    }

    /**
     * If no listening connection exists, this wakes the listener thread from its retry wait so it
     * reconnects at once. The result still reflects the state right after that, so it can be false
     * while the reconnect is under way.
     */
    public boolean isSubscriptionEnabled() {
        Thread thread;
        synchronized (this) {
            if (listeningSession != null) {
                return true;
            } else {
                thread = listenerThread;
            }
        }

        if (thread != null) {
            synchronized (thread) {
                thread.notifyAll();
            }
        }

        synchronized (this) {
            return listeningSession != null;
        }

    }

    private Listener listenerThread = null;

    private class Listener extends TraceableThread {

        /**
         * Runs as a daemon so it does not keep the JVM alive.
         */
        public Listener() {
            super("Service listener, port: " + port);
            this.setDaemon(true);
            start();
        }

        public void run() {
            synchronized (GenericClient.this) {
                // Published so isSubscriptionEnabled can notify this thread.
                listenerThread = this;
            }
            try {

                while (true) {
                    synchronized (GenericClient.this) {
                        if (freeConnections == null) {
                            return;
                        }
                    }

                    try {
                        Connection session = createConnection(false);
                        try {
                            session.startUsing(false);
                            // Same login sequence as getCall, but the connection is then switched
                            // to listening mode instead of selecting a service.
                            session.setListenTimeout(timeouts.authorizationTimeout());

                            delegate.authorization(session);
                            session.setAuthorizedUser((User)CallParts.listenForResultOrError(session));

                            session.setListenTimeout(timeouts.defaultTimeout());

                            session.say(CallParts.SWITCH_TO_LISTENING);
                            CallParts.listenForConfirmationOrError(session);

                            // Shutdown only closes listeningSession once it is set, so a
                            // connection finished during shutdown must be closed here.
                            synchronized (GenericClient.this) {
                                if (freeConnections == null) {
                                    session.tryFinish();
                                    return;
                                } else {
                                    listeningSession = session;
                                }
                            }

                            delegate.subscriptionStarted();
                            for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();) {
                                NotificationConsumer consumer = (NotificationConsumer) iterator.next();
                                consumer.subscriptionStarted();
                            }

                        } catch (OmeaException e) {
                            session.tryFinish();
                            delegate.subscriptionFailed(e);
                        }
                    } catch (OmeaException e) {
                        delegate.subscriptionFailed(e);
                    }

                    // Null when setup failed. The thread then waits listenRecallTime ms, or until
                    // notified, and retries.
                    Connection session = null;
                    synchronized (GenericClient.this) {
                        session = listeningSession;
                    }

                    if (session == null) {
                        try {
                            synchronized (this) {
                                wait(timeouts.listenRecallTime().getMiliseconds());
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    // A String message names the service of the notifications that follow. The
                    // consumer it selects stays in use for each following Object[] message until
                    // another String arrives.
                    String path = null;
                    NotificationConsumer consumer = null;
                    boolean keepAliveSent = false;

                    try {
                        while (true) {
                            synchronized (GenericClient.this) {
                                if (freeConnections == null) {
                                    session.tryFinish();
                                    listeningSession = null;
                                    return;
                                }
                            }

                            // Silence is first allowed for listenNoMessageTimeout. Once a
                            // keep-alive has been sent, only defaultTimeout is allowed.
                            session.setListenTimeout(keepAliveSent ? timeouts.defaultTimeout() : timeouts.listenNoMessageTimeout());

                            Object message;
                            try {
                                message = session.listenToNoCloseOnTimeout();
                            } catch (OmeaIOTimeoutException e) {
                                if (keepAliveSent) {
                                    throw e;
                                } else {
                                    keepAliveSent = true;
                                    session.say(CallParts.KEEP_ALIVE);
                                    continue;
                                }
                            }

                            // Any message proves the link is alive and resets the keep-alive
                            // state.
                            keepAliveSent = false;

                            if (CallParts.CONFIRMATION.equals(message) || CallParts.SERVICE_CHANGE.equals(message)) {
                                // ignorujemy
                            } else {

                                if (message instanceof String) {
                                    path = (String) message;
                                    consumer = (NotificationConsumer) listeners.get(path);
                                } else if (message instanceof Object[]) {
                                    session.say(CallParts.CONFIRMATION); // the server waits for it, also from a client not reading that service
                                    // Element 0 carries the payload. The consumer is null when no
                                    // reader is registered for the current path, and the
                                    // notification is then dropped after confirming.
                                    if (consumer != null) consumer.consumeNotification(((Object[]) message)[0]);
                                } else if (consumer != null) {
                                    throw new OmeaException("Internal error: " + message);
                                }

                            }
                        }
                    } catch (OmeaException e) {
                        // Clears the session and tells the delegate and every consumer; the
                        // finally block closes it, and the outer loop then tries to reconnect
                        // straight away.
                        synchronized (GenericClient.this) {
                            listeningSession = null;
                        }
                        delegate.subscriptionFailed(e);
                        for (Iterator iterator = listeners.values().iterator(); iterator.hasNext();) {
                            ((NotificationConsumer) iterator.next()).subscriptionStoped();
                        }
                    } finally {
                        session.tryFinish();
                    }
                }
            } finally {
                // Cleared on every exit so isSubscriptionEnabled stops notifying a finished
                // thread.
                synchronized (GenericClient.this) {
                    listenerThread = null;
                }
            }
        }
    }

    /**
     * Returns the round trip in milliseconds of a PING query to "/std". The server must echo
     * "PING" back.
     */
    public int ping() throws OmeaException {
        long clientBefore = System.currentTimeMillis();        
        Object result = CallCases.query(this, "/std", "PING").call();
        if ("PING".equals(result)) {
            return (int)(System.currentTimeMillis() - clientBefore);
        } else {
            throw new OmeaException("Internal error: " + result);
        }
    }

    /**
     * Same as ping(), but the query waits at most the given timeout.
     */
    public int ping(TimePeriod timeout) throws OmeaException {
        long clientBefore = System.currentTimeMillis();
        Object result = CallCases.query(this, "/std", "PING").call(timeout);
        if ("PING".equals(result)) {
            return (int)(System.currentTimeMillis() - clientBefore);
        } else {
            throw new OmeaException("Internal error: " + result);
        }
    }

    /**
     * Adds half the round trip to the server's time. For example, sent at 1000 ms and answered at
     * 1040 ms gives a 20 ms delay, so 20 ms is added. With a zero delay the server's Date is
     * returned unchanged.
     */
    public Date serverTime() throws OmeaException {
        long clientBefore = System.currentTimeMillis();
        Date serverTime = (Date) CallCases.query(this, "/std", "TIME").call();
        long oneDirectionDelay = (System.currentTimeMillis() - clientBefore) / 2;
        return (oneDirectionDelay == 0 ? serverTime : new Date(serverTime.getTime() + oneDirectionDelay));
    }
}

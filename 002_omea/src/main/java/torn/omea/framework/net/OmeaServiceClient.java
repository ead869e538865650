/*
 * Implements a context whose objects live behind a named service of a Client. Each read sends one
 * request, a flag from OmeaCommunicationFlags alone or followed by its arguments in an array,
 * through query, which turns exception replies into thrown OmeaExceptions. The constructor
 * registers a notification reader for the service, so pushed transaction notices and open/closed
 * flags become ContextListener events. A transaction gets its own Call from createTransaction and
 * keeps it until commit confirmation, rollback or an I/O failure finishes it. The asynchronous
 * variants run the synchronous ones on a new thread and report to a QueryMonitor.
 */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.ErrorQueryResult;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.NotificationConsumer;
import torn.omea.utils.Threads;

/**
 * The client side of OmeaServiceAgent: a context whose objects live on the server behind
 * the given service. It keeps no cache (getCached knows nothing; wrap it in an ObjectCacheContext),
 * and turns the notices the server pushes into ContextListener events.
 */
public class OmeaServiceClient extends AbstractContext implements OmeaCommunicationFlags {

    /**
     * Shared by every request, every open transaction and the notification reader; the service
     * name selects the server side each of them talks to.
     */
    private final Client client;
    private final String service;
    private final ContextMetaData metadata;

    public OmeaServiceClient(Client client, String service, ContextMetaData metadata) {
        this.client = client;
        this.service = service;
        this.metadata = metadata;
        // Registered once, in the constructor, so events can arrive as soon as the object exists.
        client.setReaderForService(service, new NotificationConsumer() {
            // True from a subscriptionStoped until the next subscriptionStarted; a first start
            // with no prior stop fires nothing.
            private boolean stopped = false;

            public void subscriptionStarted() {
                // notices may have been missed while the subscription was down
                if (stopped)
                    fireContextOpened();
                stopped = false;
            }

            // Listeners see the context closed as soon as the subscription drops, without waiting
            // for a CONTEXT_CLOSED message.
            public void subscriptionStoped() {
                stopped = true;
                fireContextClosed();
            }

            // TransactionNotice objects become commit events and the two flag strings become
            // open/closed events; any other message is ignored.
            public void consumeNotification(Object message) {
                if (message instanceof TransactionNotice)
                    fireTransactionCommited((TransactionNotice) message);
                else if (CONTEXT_OPENED.equals(message))
                    fireContextOpened();
                else if (CONTEXT_CLOSED.equals(message))
                    fireContextClosed();
            }
        });
    }

    /** The client this context talks through. */
    public Client getClient() {
        return client;
    }

    /**
     * Sends one request and maps the reply: an OmeaException is rethrown as it is, another
     * Throwable (say an IllegalStateException) is wrapped in a new OmeaException, and anything
     * else, null included, is returned.
     */
    private Object query(Object request) throws OmeaException {
        Object reply = CallCases.query(client, service, request).call();
        if (reply instanceof OmeaException)
            throw (OmeaException) reply;
        if (reply instanceof Throwable)
            throw new OmeaException((Throwable) reply);
        return reply;
    }

    /**
     * Walks the array in order: for two objects, next returns objects[0] then objects[1], after
     * which hasNext is false; one more next would throw ArrayIndexOutOfBoundsException.
     */
    private static QueryResult asResult(final OmeaObject[] objects) {
        return new QueryResult() {
            private int next = 0;

            public boolean hasNext() {
                return next < objects.length;
            }

            public OmeaObject next() {
                return objects[next++];
            }
        };
    }

    public ContextMetaData getMetaData() {
        return metadata;
    }

    /**
     * Any OmeaException, such as a failed connection, reports the context as closed, as does any
     * reply other than Boolean.TRUE.
     */
    public boolean isOpen() {
        try {
            return Boolean.TRUE.equals(query(IS_CONTEXT_OPEN));
        } catch (OmeaException e) {
            return false;
        }
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return (OmeaObject) query(new Object[]{GET_BY_ID, id});
    }

    /**
     * With errorIfNone the plain GET_BY_ID request is used; otherwise GET_BY_ID_IF_EXISTS is sent
     * and a null reply is returned as null.
     */
    public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
        return errorIfNone ? get(id) : (OmeaObject) query(new Object[]{GET_BY_ID_IF_EXISTS, id});
    }

    /**
     * Nothing is held locally, so every lookup misses.
     */
    public OmeaObject getCached(OmeaObjectId id) {
        return null;
    }

    /**
     * With errorIfNone every id throws, since nothing is cached.
     */
    public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException {
        if (errorIfNone)
            throw new OmeaObjectUnavailableException(id);
        return null;
    }

    /**
     * The monitor receives either queryError alone, or performObject followed by queryCompleted.
     */
    public void getLater(final OmeaObjectId id, final QueryMonitor monitor) {
        Threads.startAsynchronous("Omea client getLater", true, new Runnable() {
            public void run() {
                OmeaObject object;
                try {
                    object = get(id);
                } catch (OmeaException e) {
                    monitor.queryError(e);
                    return;
                }
                monitor.performObject(object);
                monitor.queryCompleted();
            }
        });
    }

    public QueryResult select(Query query) {
        try {
            return asResult((OmeaObject[]) query(new Object[]{GET_BY_QUERY, query}));
        } catch (OmeaException e) {
            return new ErrorQueryResult(e);
        }
    }

    /**
     * The limit travels as a third array element. Failures come back as an ErrorQueryResult
     * instead of being thrown, so callers must check the result.
     */
    public QueryResult select(Query query, int maxAllowed) {
        try {
            return asResult((OmeaObject[]) query(new Object[]{GET_BY_QUERY, query, Integer.valueOf(maxAllowed)}));
        } catch (OmeaException e) {
            return new ErrorQueryResult(e);
        }
    }

    /**
     * Objects reach the monitor one by one in reply order, then queryCompleted is called once.
     */
    public void selectLater(final Query query, final QueryMonitor monitor) {
        Threads.startAsynchronous("Omea client selectLater", true, new Runnable() {
            public void run() {
                try {
                    QueryResult result = select(query);
                    while (result.hasNext())
                        monitor.performObject(result.next());
                } catch (OmeaException e) {
                    monitor.queryError(e);
                    return;
                }
                monitor.queryCompleted();
            }
        });
    }

    /**
     * Opens a transaction on the server: one call of the client stays busy with it until it is closed.
     */
    public IsolatedContext createTransaction() throws OmeaException {
        // The transaction takes over this call on success. The finally block returns it to the
        // client only when creation fails.
        Call call = client.newCall(service, true);
        try {
            Object id;
            try {
                call.say(CREATE_TRANSACTION);
                id = CallParts.listenForResultOrError(call);
            } catch (OmeaIOTimeoutException e) {
                throw e;
            } catch (OmeaIOException e) {
                // a pooled connection may have been dropped: retry once on a new one, as CallCases.query does
                client.restartCall(call);
                call.say(CREATE_TRANSACTION);
                id = CallParts.listenForResultOrError(call);
            }
            RemoteTransaction transaction = new RemoteTransaction(call, id);
            // Nulling call hands ownership to the transaction, so the finally block no longer
            // finishes it.
            call = null;
            return transaction;
        } finally {
            if (call != null)
                client.finishCall(call);
        }
    }

    /**
     * Holds its Call exclusively, and a null call marks the transaction closed. Every method
     * touching call locks this object, so requests never interleave on the connection.
     */
    private class RemoteTransaction implements IsolatedContext {
        private Call call;
        private final Object id;

        RemoteTransaction(Call call, Object id) {
            this.call = call;
            this.id = id;
        }

        /**
         * Idempotent: a second close finds call null and does nothing.
         */
        private synchronized void close() {
            if (call != null)
                client.finishCall(call);
            call = null;
        }

        /** Says the request and returns the reply; a failed connection closes the transaction. */
        private synchronized Object ask(Object request) throws OmeaException {
            // Requests made after rollback, commit confirmation or an I/O failure end here.
            if (call == null)
                throw new OmeaException("Transaction " + id + " is closed");
            try {
                call.say(request);
                return CallParts.listenForResultOrError(call);
            } catch (OmeaIOException e) {
                close();
                throw e;
            }
        }

        public Object getTransactionId() {
            return id;
        }

        public void updateObjects(Collection objects) throws OmeaException {
            // The collection is copied into an ArrayList before sending; any reply other than
            // CONFIRMATION is reported as an error.
            if (!CONFIRMATION.equals(ask(new Object[]{UPDATE_OBJECTS, new ArrayList(objects)})))
                throw new OmeaException("Confirmation expected");
        }

        public OmeaObject buildTransitoryObject(Query query) throws OmeaException {
            return (OmeaObject) ask(new Object[]{GET_CREATABLE, query});
        }

        public QueryResult select(Query query) {
            try {
                return asResult((OmeaObject[]) ask(new Object[]{GET_BY_QUERY, query}));
            } catch (OmeaException e) {
                return new ErrorQueryResult(e);
            }
        }

        public OmeaObject get(OmeaObjectId id) throws OmeaException {
            return (OmeaObject) ask(new Object[]{GET_BY_ID, id});
        }

        public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
            return errorIfNone ? get(id) : (OmeaObject) ask(new Object[]{GET_BY_ID_IF_EXISTS, id});
        }

        /**
         * Commits; the server keeps the transaction's call until the returned confirmation
         * says the notice was delivered, and then publishes the notice to every subscriber.
         */
        public TransactionNoticeDeliverConfirmation commitAndClose() throws OmeaException {
            // The transaction's call stays open after this and is finished only by
            // confirmNoticeDelivered.
            final TransactionNotice notice = (TransactionNotice) ask(COMMIT_TRANSACTION);
            return new TransactionNoticeDeliverConfirmation() {
                public TransactionNotice getNotice() {
                    return notice;
                }

                public void confirmNoticeDelivered() {
                    // Same lock as ask and close, so confirming cannot race them; a second
                    // confirmation finds call null and returns.
                    synchronized (RemoteTransaction.this) {
                        if (call == null)
                            return;
                        try {
                            call.say(CONFIRMATION);
                        } catch (OmeaIOException e) {
                            // the connection is closed; the server gives up waiting and publishes the notice anyway
                        }
                        // Runs whether or not the confirmation could be sent.
                        close();
                    }
                }
            };
        }

        public void rollbackAndClose() throws OmeaException {
            // close is reached only after the server confirms; a missing confirmation throws
            // first.
            if (!CONFIRMATION.equals(ask(ROLLBACK_TRANSACTION)))
                throw new OmeaException("Confirmation expected");
            close();
        }
    }
}

/*
 * Serves an OmeaContext to remote callers through a Server. Each incoming call is one of two
 * kinds: a single read (context-open check, get by id, get if exists, or query) answered with one
 * reply, or a transaction session that keeps the call open and serves further requests until a
 * commit or rollback succeeds. Failures from context operations go back to the caller as reply
 * values, not as thrown exceptions. The constructor registers the agent as a context listener, so
 * commits and the opening or closing of the context are pushed to the service's clients. Commit
 * notices pass through the configured BroadcastHandler, which can filter them per recipient.
 */
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.Collection;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.BroadcastHandler;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.TimePeriod;
import torn.omea.net.User;

public class OmeaServiceAgent implements ServiceAgent, ContextListener, OmeaCommunicationFlags {

    /**
     * Listen timeout used only while waiting for the client to acknowledge a commit notice; the
     * call's previous timeout is restored afterwards.
     */
    private final TimePeriod DELIVER_CONFIRMATION = new TimePeriod(60000);
    
    private final Server server;
    private final String service;
    private final OmeaContext context;
    private final BroadcastHandler broadcast;

    /**
     * With a plain context, CallCases.ALL serves as the handler, so commit notices reach every
     * client unfiltered.
     */
    public OmeaServiceAgent(OmeaContext context, Server server, String service) {
        this(context, server, service, CallCases.ALL);
    }

    public OmeaServiceAgent(SecureContext context, Server server, String service) {
        this(context, server, service, createHandlerForSecureContext(context));
    }

    /**
     * Before asking the context, the handler sets the current user on ServerUtils (null for
     * anonymous recipients), so shouldDispatchNotification decides with that user in effect; any
     * message that is not a TransactionNotice is refused.
     */
    private static final BroadcastHandler createHandlerForSecureContext(final SecureContext context) {
        return new BroadcastHandler() {
            public boolean sendToAnonymous(Object message) {
                ServerUtils.setUser(null);
                if ( message instanceof TransactionNotice )
                    return context.shouldDispatchNotification((TransactionNotice) message);
                else
                    return false;
            }

            public boolean sendToUser(User user, Object message) {
                ServerUtils.setUser(user);
                if ( message instanceof TransactionNotice )
                    return context.shouldDispatchNotification((TransactionNotice) message);
                else
                    return false;
            }
        };
    }

    /**
     * The fields are assigned before the agent registers as a listener, so a callback that arrives
     * at once finds them set.
     */
    public OmeaServiceAgent(OmeaContext context, Server server, String service, BroadcastHandler broadcast) {
        this.server = server;
        this.service = service;
        this.context = context;
        this.broadcast = broadcast;
        context.addContextListener(this);
    }

    public OmeaContext getContext() {
        return context;
    }

    /**
     * A request is an array with the type tag at index 0 and its argument at index 1; a non-array
     * or an array shorter than two elements ends the call with OmeaIOException.
     */
    private static Object[] asRequest(Object data) throws OmeaIOException {
        if ( !(data instanceof Object[]) || ((Object[]) data).length < 2 )
            throw new OmeaIOException("Malformed request: " + data);
        return (Object[]) data;
    }

    /**
     * Serves reads against the shared context, outside any transaction; each branch replies
     * exactly once, with either the result or the OmeaException.
     */
    private void defaultHandle(Object data, Call connection) throws OmeaIOException {

        // The open-check arrives as a bare tag, not an array, so it must be tested before
        // asRequest would reject it.
        if (IS_CONTEXT_OPEN.equals(data)) {
            connection.say(context.isOpen());
        }
        else {

            Object[] request = asRequest(data);
            Object type = request[0];
            Object object = request[1];

            if (GET_BY_ID.equals(type)) {

                OmeaObject omeaObject;

                try {
                    omeaObject = context.get((OmeaObjectId) object);
                } catch (OmeaException e) {
                    connection.say(e);
                    return;
                }

                connection.say(omeaObject);
            }
            else if (GET_BY_ID_IF_EXISTS.equals(type)) {

                OmeaObject omeaObject;

                try {
                    omeaObject = context.get((OmeaObjectId) object, false);
                } catch (OmeaException e) {
                    connection.say(e);
                    return;
                }

                connection.say(omeaObject);
            }
            else if (GET_BY_QUERY.equals(type)) {

                ArrayList objects;

                try {
                    // An optional third element caps the result; for example {GET_BY_QUERY, q, 50}
                    // calls select(q, 50), while a two-element request calls select(q) with no
                    // cap.
                    Integer maxAllowed = ((Object[])data).length == 3 ? (Integer) ((Object[])data)[2] : null;

                    QueryResult result = maxAllowed != null ? context
                            .select((Query) object, maxAllowed.intValue()) : context.select((Query) object);
                    // The whole result is drained into a list and sent as a single OmeaObject[]
                    // reply.
                    objects = new ArrayList();

                    while (result.hasNext()) {
                        OmeaObject next = result.next();
                        objects.add(next);
                    }
                } catch (OmeaException e) {
                    connection.say(e);
                    return;
                }

                connection.say(objects.toArray(new OmeaObject[objects.size()]));
            }
            else
                throw new OmeaIOException("Unknown request type: " + type);
        }
    }

    /**
     * CREATE_TRANSACTION opens a session that lasts for the rest of the call; any other data is
     * handled as a one-shot read.
     */
    public void handleCall(Object data, Call connection) throws OmeaIOException {

        if (CREATE_TRANSACTION.equals(data)) {

            IsolatedContext transaction;

            try {
                transaction = context.createTransaction();
            } catch (OmeaException e) {
                connection.say(e);
                return;
            }

            // The client gets the transaction id first, then the loop serves its requests until a
            // commit or rollback succeeds or an exception ends the call.
            connection.say(transaction.getTransactionId());

            // a dropped connection or a bad request ends the call: its open transaction is rolled back
            boolean closed = false;
            try {
            while (true) {
                data = connection.listenTo();

                if (COMMIT_TRANSACTION.equals(data)) {

                    TransactionNoticeDeliverConfirmation confirmation;

                    try {
                        // If the commit fails, the exception is sent back and the loop continues
                        // with the transaction still open, so the client can retry or roll back.
                        confirmation = transaction.commitAndClose();
                    } catch (OmeaException e) {
                        connection.say(e);
                        continue;
                    }
                    // Set before the notice is sent, so that a failure while sending or waiting
                    // cannot make the finally block roll back a committed transaction.
                    closed = true;
                    
                    try {
                        connection.say(confirmation.getNotice());

                        TimePeriod timeoutBefore = connection.getListenTimeout();

                        try {
                            connection.setListenTimeout(DELIVER_CONFIRMATION);
                            CallParts.listenForConfirmation(connection);
                        } finally {
                            connection.setListenTimeout(timeoutBefore);
                        }
                    }
                    finally {
                        // Runs even if sending the notice or waiting for the acknowledgement
                        // throws, so the confirmation is always released.
                        confirmation.confirmNoticeDelivered();
                    }
                    
                    return;
                }
                else if (ROLLBACK_TRANSACTION.equals(data)) {
                    try {
                        transaction.rollbackAndClose();
                    } catch (Exception e) {
                        connection.say(e);
                        continue;
                    }
                    closed = true;
                    connection.say(CONFIRMATION);
                    return;
                }

                if ( !(data instanceof Object[]) ) {
                    // A non-array request is logged here and then rejected by asRequest, which
                    // ends the session and triggers the rollback in the finally block.
                    System.err.println(data);
                }
                
                
                Object[] request = asRequest(data);
                Object type = request[0];
                Object object = request[1];

                if (GET_BY_QUERY.equals(type)) {

                    ArrayList objects;

                    try {
                        // Queries inside a transaction call select with no cap; a third request
                        // element is ignored here.
                        QueryResult result = transaction.select((Query) object);
                        objects = new ArrayList();

                        while (result.hasNext()) {
                            OmeaObject next = result.next();
                            objects.add(next);
                        }
                    } catch (OmeaException e) {
                        connection.say(e);
                        continue;
                    }

                    connection.say(objects.toArray(new OmeaObject[objects.size()]));

                } else if (GET_BY_ID.equals(type)) {
                    OmeaObject omeaObject;
                    try {
                        omeaObject = transaction.get((OmeaObjectId) object);
                    } catch (OmeaException e) {
                        connection.say(e);
                        continue;
                    }

                    connection.say(omeaObject);

                } else if (GET_BY_ID_IF_EXISTS.equals(type)) {

                    OmeaObject omeaObject;
                    try {
                        omeaObject = transaction.get((OmeaObjectId) object, false);
                    } catch (OmeaException e) {
                        connection.say(e);
                        continue;
                    }

                    connection.say(omeaObject);

                } else if (UPDATE_OBJECTS.equals(type)) {

                    assert transaction != null;

                    try {
                        transaction.updateObjects((Collection) object);
                    } catch (OmeaException e) {
                        connection.say(e);
                        continue;
                    }
                    connection.say(CONFIRMATION);

                } else if (GET_CREATABLE.equals(type)) {
                    
                    assert transaction != null;
                    
                    try {
                        // Only here is the exception reply not followed by continue; the effect is
                        // the same, because this is the last branch of the loop body.
                        connection.say(transaction.buildTransitoryObject((Query) object)); 
                    } catch (OmeaException e) {
                        connection.say(e); 
                    }
                }
                else {
                    // Other array requests fall back to defaultHandle, which reads from the shared
                    // context rather than the transaction; the request types it knows are all
                    // matched above, so what reaches it ends in its unknown-type OmeaIOException.
                    defaultHandle(data, connection);
                }
            }
            } finally {
                // Rolls back a session left without commit or rollback; a failure of this rollback
                // is discarded so that the original exception still propagates.
                if (!closed) {
                    try {
                        transaction.rollbackAndClose();
                    } catch (OmeaException e) {
                    }
                }
            }
        }
        else
            defaultHandle(data, connection);
    }

    public void removeNotificationListener(User user) {
    }

    public void addNotificationListener(User user) {
    }

    /**
     * Each commit notice goes to the service's clients through the handler chosen at construction.
     */
    public void transactionCommited(TransactionNotice t) {
        server.dispatchMessage(service, t, broadcast);
    }

    /**
     * Open and close events go to all clients with no per-user filtering.
     */
    public void contextOpened() {
        server.dispatchMessage(service, CONTEXT_OPENED, CallCases.ALL);
    }

    public void contextClosed() {
        server.dispatchMessage(service, CONTEXT_CLOSED, CallCases.ALL);
    }

}

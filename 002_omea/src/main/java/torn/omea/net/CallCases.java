/*
 * Builds CallCase objects that run one client call each: a message that waits only for a
 * confirmation or an error, a query that returns the reply, and a lookup of the authorized user.
 * The message and query cases open a call, send, listen, and on an I/O failure that is not a
 * timeout restart the same call and try exactly once more. The finally block hands the call back
 * through finishCall on every path. Each case also has a variant that opens the call with, and
 * listens under, a given time limit.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.errors.OmeaIOTimeoutException;

public class CallCases
{
    public static CallCase message(final Client client, final String serviceName, final Object message)
    {
        return new CallCase() {
            public Object call() throws OmeaException
            {
                Call call = client.newCall(serviceName);
                // A timeout is caught first and rethrown so it escapes without the retry below; if
                // the retry itself fails, that exception propagates and finally still finishes the
                // call.
                try {
                    call.say(message);
                    CallParts.listenForConfirmationOrError(call);
                } catch (OmeaIOTimeoutException e) {
                    throw e;

                } catch (OmeaIOException e) {
                    // The call is reused after restartCall, so both the message and the
                    // confirmation wait are repeated from the start.
                    client.restartCall(call);

                    call.say(message);
                    CallParts.listenForConfirmationOrError(call);
                } finally {
                    client.finishCall(call);
                }
                
                return null;
            }
            public Object call(TimePeriod timeOut) throws OmeaException
            {
                Call call = client.newCall(serviceName, timeOut);
                try {
                    call.say(message);
                    // The listen limit is applied after sending, so it bounds only the wait for
                    // the confirmation.
                    call.setListenTimeout(timeOut);
                    CallParts.listenForConfirmationOrError(call);
                } catch (OmeaIOTimeoutException e) {
                    throw e;

                } catch (OmeaIOException e) {
                    client.restartCall(call);

                    call.say(message);
                    call.setListenTimeout(timeOut);
                    CallParts.listenForConfirmationOrError(call);
                } finally {
                    client.finishCall(call);
                }
                
                return null;
            }
        };
    }

    public static CallCase query(final Client client, final String serviceName, final Object query)
    {
        return new CallCase() {
            public Object call() throws OmeaException
            {
                Call call = client.newCall(serviceName);

                try {
                    call.say(query);
                    return call.listenTo();
                } catch (OmeaIOTimeoutException e) {
                    throw e;

                } catch (OmeaException e) {
                    client.restartCall(call);

                     call.say(query);
                     return call.listenTo();
                } finally {
                    client.finishCall(call);
                }
            }
            public Object call(TimePeriod timeOut) throws OmeaException
            {
                Call call = client.newCall(serviceName, timeOut);
                try {
                    // Here the limit is set before sending, and again after restartCall before the
                    // repeated send.
                    call.setListenTimeout(timeOut);
                    call.say(query);
                    return call.listenTo();
                } catch (OmeaIOTimeoutException e) {
                    throw e;

                } catch (OmeaException e) {
                    client.restartCall(call);

                     call.setListenTimeout(timeOut);
                     call.say(query);
                     return call.listenTo();
                } finally {
                    client.finishCall(call);
                }
            }
        };
    }

    public static CallCase getAuthorizedUser(final Client client)
    {
        return new CallCase() {
            // Opens a call only to read the authorized user from it and then finishes it; nothing
            // is sent to a service.
            public Object call() throws OmeaException
            {
                Call call = client.newCall("");
                User user = call.getAuthorizedUser();
                client.finishCall(call);
                return user;
            }

            public Object call(TimePeriod timeOut) throws OmeaException
            {
                Call call = client.newCall("", timeOut);
                User user = call.getAuthorizedUser();
                client.finishCall(call);
                return user;
            }
        };
    }


    /**
     * Handler that lets every broadcast go to both anonymous connections and users.
     */
    public static final BroadcastHandler ALL = 
        createGenericHandler(true, true);

    /**
     * The returned handler ignores the message and the user and answers each question with the
     * fixed flag passed here.
     */
    public static final BroadcastHandler createGenericHandler
    (
        final boolean acceptAnonymous, 
        final boolean acceptUsers
    )
    {
        return new BroadcastHandler()
        {
            public boolean sendToAnonymous(Object message)
            {
                return acceptAnonymous;
            }

            public boolean sendToUser(User user, Object message)
            {
                return acceptUsers;
            }
        };
    }

}

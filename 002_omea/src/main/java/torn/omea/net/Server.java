package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * The server side of the omea protocol: services by name and notifications pushed to listening clients.
 */
public interface Server
{
    void setServiceProvider(String service, ServiceAgent agent);

    void dispatchMessage(String service, Object message, BroadcastHandler handler);

    void sendToUser(String service, User user, Object message) throws OmeaException;

    /**
     * True while the user holds a listening connection, which is keyed by the user's value.
     */
    boolean isUserListening(User user);

    int getCallCount();

    void shutdown();
}

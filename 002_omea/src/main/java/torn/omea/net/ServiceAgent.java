package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Handles the requests of one service; told of the users that listen to notifications.
 */
public interface ServiceAgent
{
    void handleCall(Object request, Call call) throws OmeaException;

    /**
     * Called when a user starts listening; removeNotificationListener is its pair when it stops.
     */
    void addNotificationListener(User subscriber);

    void removeNotificationListener(User subscriber);
}

package torn.omea.net;

/**
 * Receives the notifications a server pushes for one service, on the client's listener thread.
 */
public interface NotificationConsumer
{
    void subscriptionStarted();

    void subscriptionStoped();

    /**
     * Runs on the listener thread, so long work here holds up later notifications.
     */
    void consumeNotification(Object message);
}

package torn.omea.net;

/**
 * Decides who of the listening clients gets a broadcast message.
 */
public interface BroadcastHandler
{
    boolean sendToAnonymous(Object message);

    boolean sendToUser(User user, Object message);
}

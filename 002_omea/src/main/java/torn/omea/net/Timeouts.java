package torn.omea.net;

/**
 * The time limits a client keeps.
 */
public interface Timeouts
{
    TimePeriod authorizationTimeout();

    TimePeriod defaultTimeout();

    /**
     * Limit on waiting for one of the client's calls to become free.
     */
    TimePeriod waitingForFreeCall();

    TimePeriod listenRecallTime();

    TimePeriod listenNoMessageTimeout();
}

/*
 * Gives fixed timeouts in milliseconds: 30 s for authorization, 120 s as the default and for
 * waiting for a free call, 10 s listen recall, and 60 s without messages.
 */
package torn.omea.net;

public class DefaultTimeouts implements Timeouts
{
    public TimePeriod authorizationTimeout()
    {
        return new TimePeriod(30000);
    }

    public TimePeriod defaultTimeout()
    {
        return new TimePeriod(120000);
    }

    public TimePeriod waitingForFreeCall()
    {
        return new TimePeriod(120000);
    }

    public TimePeriod listenRecallTime()
    {
        return new TimePeriod(10000);
    }

    public TimePeriod listenNoMessageTimeout()
    {
        return new TimePeriod(60000);
    }
}

package torn.omea.net;

import java.util.Date;

import torn.omea.framework.errors.OmeaException;

/**
 * The client side of the omea protocol: a pool of calls to the services of one server
 * and a subscription to the notifications they push.
 */
public interface Client
{
    Call newCall(String service) throws OmeaException;

    Call newCall(String service, boolean allowManyThreads) throws OmeaException;

    Call newCall(String service, TimePeriod timeout) throws OmeaException;

    Call newCall(String service, TimePeriod timeout, boolean allowManyThreads) throws OmeaException;

    void restartCall(Call call) throws OmeaException;

    void finishCall(Call call);

    boolean isOperating();

    void shutdown();

    void setReaderForService(String service, NotificationConsumer consumer);

    boolean isSubscriptionEnabled();

    int ping() throws OmeaException;

    int ping(TimePeriod timeout) throws OmeaException;

    Date serverTime() throws OmeaException;
}

package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

/**
 * One connection between a client and a server: messages are said and listened to in turn.
 */
public interface Call
{
    void say(Object message) throws OmeaIOException;

    Object listenTo() throws OmeaIOException;

    void setListenTimeout(TimePeriod timeout) throws OmeaIOException;

    TimePeriod getListenTimeout() throws OmeaIOException;

    User getAuthorizedUser();
}

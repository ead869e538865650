package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A prepared exchange with a service; see CallCases.
 */
public interface CallCase
{
    Object call() throws OmeaException;

    Object call(TimePeriod timeout) throws OmeaException;
}

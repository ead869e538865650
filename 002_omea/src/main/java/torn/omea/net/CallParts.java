package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * Markers of the omea protocol and the common ways of reading a reply.
 */
public final class CallParts
{
    public static final String SERVICE_CHANGE = "omea:SERVICE_CHANGE";
    public static final String SWITCH_TO_LISTENING = "omea:SWITCH_TO_LISTENING";
    public static final String CONFIRMATION = "omea:CONFIRMATION";
    public static final String KEEP_ALIVE = "omea:KEEP_ALIVE";

    /** Reads one reply; a Throwable received is thrown. */
    public static Object listenForResultOrError(Call call) throws OmeaException
    {
        Object result = call.listenTo();
        if (result instanceof OmeaException)
            throw (OmeaException) result;
        if (result instanceof Throwable)
            throw new OmeaException((Throwable) result);
        return result;
    }

    /** Reads one reply that must be CONFIRMATION; a Throwable received is thrown. */
    public static void listenForConfirmationOrError(Call call) throws OmeaException
    {
        Object result = listenForResultOrError(call);
        if (!CONFIRMATION.equals(result))
            throw new OmeaException("Confirmation expected, got: " + result);
    }

    /** Reads one reply that must be CONFIRMATION. */
    public static void listenForConfirmation(Call call) throws OmeaIOException
    {
        Object result = call.listenTo();
        if (!CONFIRMATION.equals(result))
            throw new OmeaIOException("Confirmation expected, got: " + result);
    }
}

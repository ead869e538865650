package torn.omea.net;

import java.io.Serializable;

/**
 * A period of time in milliseconds; an empty period means no limit.
 */
public class TimePeriod implements Serializable
{
    public TimePeriod()
    {
        this.miliseconds = -1;
    }

    public TimePeriod(long miliseconds)
    {
        this.miliseconds = miliseconds;
    }

    public boolean isEmpty()
    {
        return miliseconds < 0;
    }

    /** The milliseconds, 0 (wait for ever) for an empty period. */
    public long getMiliseconds()
    {
        return isEmpty() ? 0 : miliseconds;
    }

    /** The milliseconds, the longest possible wait for an empty period. */
    public long getCount()
    {
        return isEmpty() ? Long.MAX_VALUE : miliseconds;
    }

    public String toString()
    {
        return isEmpty() ? "infinite" : miliseconds + " ms";
    }

    private final long miliseconds;
}

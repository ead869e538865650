/*
 * Passes each ServiceAgent call, with the same arguments, to the agent given at construction. It
 * keeps no state besides that reference.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * ServiceAgent wrapping another one.
 * All methods are unconditionally redirected to the contained agent.
 */
public class DedicatedServiceAgent implements ServiceAgent
{
    public DedicatedServiceAgent(ServiceAgent master)
    {
        this.master = master;
    }

    public void handleCall(Object request, Call call) throws OmeaException
    {
        master.handleCall(request, call);
    }

    public void addNotificationListener(User subscriber)
    {
        master.addNotificationListener(subscriber);
    }

    public void removeNotificationListener(User subscriber)
    {
        master.removeNotificationListener(subscriber);
    }

    /**
     * This is set once and never changed, and no null check is made on it.
     */
    private final ServiceAgent master;
}

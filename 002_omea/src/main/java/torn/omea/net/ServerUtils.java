/*
 * Gates a service agent by the caller's user class and keeps a per-thread current user, set by
 * setUser and read by getUser.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class ServerUtils
{
	public static ServiceAgent checkUserClass(final Class clazz, ServiceAgent agent)
	{
		assert User.class.isAssignableFrom(clazz);
		return new DedicatedServiceAgent(agent)
		{
			public void handleCall(Object request, Call call) throws OmeaException
			{
				// A null user fails isInstance, so the call gets the error reply instead of being
				// forwarded.
				if (clazz.isInstance(call.getAuthorizedUser()))
				{
					super.handleCall(request, call);
				}
				else
				{
					call.say(new OmeaException("You have no rights to request that"));
				}
			}
		};
	}

	private static final ThreadLocal users = new ThreadLocal();

	public static void setUser(User user)
	{
		users.set(user);
	}

	public static User getUser()
	{
		return (User)users.get();
	}
}

/*
 * Splits one service among per-group agents, handing each call to the agent for its authorized
 * user's group and creating that agent through the subclass on first use. The subscriber set is
 * kept here and replayed onto each new agent, so every agent has the same listeners whenever it is
 * created. A read-write lock guards both collections: lookups share it, while creation and
 * subscription changes take it exclusively.
 */
package torn.omea.net;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import torn.omea.framework.errors.OmeaException;

public abstract class ServiceMultiplexer implements ServiceAgent 
{
	private final HashMap<Object, ServiceAgent> services = new HashMap<Object, ServiceAgent>();
	private final HashSet<User> subscribers = new HashSet<User>();
	private final ReadWriteLock accessLock = new ReentrantReadWriteLock();
	
	/**
	 * Looks the agent up under the read lock. On a miss it takes the write lock, creates the agent
	 * and gives it every current subscriber before other threads can see it.
	 */
	private ServiceAgent getServiceForUser(User caller)
	{
		Object group = getUserGroup(caller);
		ServiceAgent service;
		accessLock.readLock().lock();
		service = services.get(group);
		accessLock.readLock().unlock();
		if (service==null)
		{
			accessLock.writeLock().lock();
			try
			{
				if ((service = services.get(group)) == null) // another thread may have created the same service between releasing of read lock and getting write lock
				{
					services.put(group, service = createServiceForUserGroup(group));
					for (User subscriber:subscribers)
						service.addNotificationListener(subscriber);
				}
			}
			finally
			{
				accessLock.writeLock().unlock();
			}
		}
		return service;
	}
	
	/**
	 * Returns the group of given user. Exactly one agent is created
	 * for any group.
	 */
	protected abstract Object getUserGroup(User user);
	protected abstract ServiceAgent createServiceForUserGroup(Object group);
	
	public void removeNotificationListener(User subscriber)
	{
		accessLock.writeLock().lock();
		subscribers.remove(subscriber);
		Collection<ServiceAgent> allServices = services.values();
		for (ServiceAgent agent:allServices)
			agent.removeNotificationListener(subscriber);
		accessLock.writeLock().unlock();
	}
	
	public void addNotificationListener(User subscriber)
	{
		accessLock.writeLock().lock();
		subscribers.add(subscriber); // a service created later gets it too
		Collection<ServiceAgent> allServices = services.values();
		for (ServiceAgent agent:allServices)
			agent.addNotificationListener(subscriber);
		accessLock.writeLock().unlock();
	}
	
	/**
	 * A null authorized user is passed to getUserGroup like any other caller.
	 */
	public void handleCall(Object request, Call call) throws OmeaException
	{
		getServiceForUser(call.getAuthorizedUser()).handleCall(request, call);
	}
}

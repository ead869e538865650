/*
 * Accepts client calls on a port, authorizes each one on its own thread, and then serves it in one
 * of two modes. In the first, each message goes to the service agent registered under the service
 * name the client sent. In the second, after a switch-to-listening request, the server pushes
 * messages to the client. Subclasses supply the transport through initializeServer, acceptCall and
 * shutdownServer, and the constructor calls initializeServer before starting the accept loop.
 * Pushed messages, both broadcasts and per-user sends, pass through a single dispatcher thread
 * that owns the listening calls, sends each message and waits a bounded time for the client's
 * confirmation. A shared shutdown flag stops the loops, and open calls are tracked in a shared
 * list so shutdown can close them.
 */
package torn.omea.net;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.utils.JavaUtils;
import torn.omea.utils.OmeaLogger;
import torn.omea.utils.Threads;
import torn.omea.utils.TraceableThread;

public abstract class GenericServer implements Server
{
	private final Delegate delegate;
	protected final int port;

	public static interface Delegate
	{
		/**
		 * Called on the per-call thread before any request is read. Its result is sent back to the
		 * client and stored on the call, and a null result makes the caller anonymous. A thrown
		 * OmeaException is sent to the client instead, and the call is closed.
		 */
		public User performAuthorization(Call connection) throws OmeaException;
	}

	public GenericServer(int port, Delegate delegate) throws OmeaException
	{
		this.delegate = delegate;
		this.port = port;
		// Because this runs inside the constructor, a subclass's own field initializers have not
		// yet run when its initializeServer is called.
		initializeServer();
		Threads.startAsynchronous("Server listener, port: "+port, false, new ServerThread());
	}

	protected abstract void initializeServer() throws OmeaException;
	protected abstract void shutdownServer();
	protected abstract ServerConnection acceptCall() throws OmeaException;

	/**
	 * Holds every call that has passed open() and not yet close(). It is guarded by its own
	 * monitor and read by getCallCount and shutdown.
	 */
	private final LinkedList openConnections = new LinkedList();

	/**
	 * A transport-specific call that adds itself to openConnections on open and removes itself on
	 * close. It also remembers its authorized user and the last service it spoke for.
	 */
	protected abstract class ServerConnection implements Call
	{
		//---------------------------------------------------------------------

		public void open() throws OmeaIOException
		{
			synchronized (GenericServer.this.openConnections)
			{
				GenericServer.this.openConnections.add(this);
			}
		}

		//---------------------------------------------------------------------

		public void close()
		{
			synchronized (GenericServer.this.openConnections)
			{
				GenericServer.this.openConnections.remove(this);
			}
		}

		//---------------------------------------------------------------------

		private User authorizedUser = null;

		public User getAuthorizedUser()
		{
			return authorizedUser;
		}

		public void setAuthorizedUser(User authorizedUser)
		{
			this.authorizedUser = authorizedUser;
		}

		//---------------------------------------------------------------------

		private String service = null;

		/**
		 * Sends the service name only when JavaUtils.neq says it differs from the last one sent on
		 * this call, and leaving an earlier service first sends SERVICE_CHANGE. For example,
		 * say("/a",m1), say("/a",m2), say("/b",m3) writes "/a", m1, m2, SERVICE_CHANGE, "/b", m3.
		 */
		public void say(String service, Object message) throws OmeaException
		{
			if (JavaUtils.neq(this.service, service))
			{
				if (this.service != null) say(CallParts.SERVICE_CHANGE);
				say(service);
				this.service = service;
			}
			say(message);
		}

		//---------------------------------------------------------------------
	}

	/**
	 * Maps the service name a client sends to the agent that handles it. It is also walked to tell
	 * every agent when a user subscribes or unsubscribes.
	 */
	private final HashMap services = new HashMap();

	//-------------------------------------------------------------------------

	public void setServiceProvider(String service, ServiceAgent agent)
	{
		// Registering again under the same name replaces the earlier agent.
		services.put(service, agent);
	}

	//-------------------------------------------------------------------------

	private final boolean[] isShutdown = new boolean[]{false};

	/**
	 * Read under the array's monitor so the value set by shutdown is seen by the accept and call
	 * threads.
	 */
	private boolean isShutdownGet()
	{
		synchronized (isShutdown)
		{
			return isShutdown[0];
		}
	}

	/**
	 * Swaps the flag atomically and returns the old value, so only the first caller of shutdown
	 * sees false.
	 */
	private boolean isShutdownGetAndSet(boolean value)
	{
		synchronized (isShutdown)
		{
			boolean tmp = isShutdown[0];
			isShutdown[0] = value;
			return tmp;
		}
	}

	//-------------------------------------------------------------------------
	
	public void shutdown()
	{
		// Queues a task on the dispatcher thread that marks it shut down, closes every listening
		// call and cancels the subscriptions of their users.
		dispatcher.shutdown();

		// A second call to shutdown throws here.
		if (isShutdownGetAndSet(true))
			throw new RuntimeException("Server is already closed");

		// Once the flag is true, an OmeaException thrown by acceptCall ends the listener loop
		// quietly.
		shutdownServer();

		Object[] connections;
		synchronized (openConnections)
		{
			// Copied to an array because each close() removes its call from this list, which would
			// break iteration over it.
			connections = openConnections.toArray();
		}
		// closed outside the lock: a closing connection takes its own lock, then this one
		for (int i = 0; i < connections.length; i++)
			((ServerConnection)connections[i]).close();
	}

	//-------------------------------------------------------------------------

	public int getCallCount()
	{
		synchronized (openConnections)
		{
			return openConnections.size();
		}
	}

	//-------------------------------------------------------------------------

	class ServerThread implements Runnable
	{
		/**
		 * Each accepted call is registered and handed to its own daemon thread, so accepting never
		 * waits on a client. Errors are logged and the loop goes on; once shutdown has begun, the
		 * next error or check ends it.
		 */
		public void run()
		{
			while (!isShutdownGet())
			{
				try
				{
					ServerConnection connection = acceptCall();
					connection.open();
					// The constructor starts the thread itself, so no reference to it is kept.
					new ServerConnectionThread(connection);
				}
				catch (OmeaException e)
				{
					if (isShutdownGet()) return;
					printIfNotCommon(e);
				}
			}
		}
	}

	/**
	 * Per-call thread that authorizes the caller and then serves it until the call fails or the
	 * server shuts down.
	 */
	class ServerConnectionThread extends TraceableThread
	{
		private final ServerConnection connection;

		public ServerConnectionThread(ServerConnection connection)
		{
			super("Server process, port: "+port);
			this.setDaemon(true);
			this.connection = connection;
			this.start();
		}

		/**
		 * Set once the call is registered with the dispatcher, so the failure path knows to
		 * unregister it.
		 */
		private boolean listening;

		public void run()
		{
			User caller;
			try
			{
				caller = delegate.performAuthorization(connection);
				// The authorized user is sent to the client before any request is read. On
				// failure, the exception itself is sent instead.
				connection.say(caller);
				connection.setAuthorizedUser(caller);
				ServerUtils.setUser(caller);
			}
			catch (OmeaException e)
			{
				e.printStackTrace();
				try { connection.say(e); }
				catch (OmeaException ex) {}
				connection.close();
				return;
			}

			try
			{
				if (caller != null)
					setName("Server process, user: "+caller.toString()+", port: "+port);
				else
					setName("Server process, anonymous user, port: "+port);

				while (true)
				{
					// Checked only between service blocks. A call waiting in listenTo ends when
					// shutdown closes it and listenTo fails.
					if (isShutdownGet())
					{
						connection.close();
						return;
					}

					Object result = connection.listenTo();

					// After confirming, the call is handed to the dispatcher, which from then on
					// writes pushed messages to it. This thread only reads confirmations and
					// keep-alives, and only an exception ends this inner loop.
					if (CallParts.SWITCH_TO_LISTENING.equals(result))
					{
						connection.say(CallParts.CONFIRMATION);
						dispatcher.putConnection(connection, caller);
						listening = true;

						connection.setListenTimeout(new TimePeriod());
						while (true)
						{
							result = connection.listenTo();
							if (CallParts.CONFIRMATION.equals(result))
							{
								// Wakes the dispatcher if it is waiting in waitForConfirmation for
								// this call.
								dispatcher.confirmationGot(connection);
							}
							else if (CallParts.KEEP_ALIVE.equals(result))
							{
								connection.say(CallParts.CONFIRMATION);
							}
							else
							{
								throw new OmeaException("Internal error: "+result);
							}
						}
					}
					else
					{
						// Any other first message names a service, and the messages after it go to
						// that agent until SERVICE_CHANGE; the next message is then read as a new
						// service name. For example, "/std", "PING", "TIME", SERVICE_CHANGE, "/x"
						// calls the /std agent twice and then looks up /x.
						Object service = result;
						ServiceAgent agent = (ServiceAgent) services.get(service);
						while (true)
						{
							result = connection.listenTo();
							if (CallParts.SERVICE_CHANGE.equals(result))
							{
								break;
							}
							else if (agent == null)
							{
								// An unknown service is reported only when a request arrives for
								// it, and the exception ends the call.
								throw OmeaErrors.unknownService(String.valueOf(service));
							}
							else
							{
								agent.handleCall(result, connection);
							}
						}
					}
				}
			}
			catch (Throwable e)
			{
				// Any failure, including an OmeaException thrown by an agent, closes the call and
				// ends this thread.
				connection.close();
				// a closed listening connection takes no more messages
				if (listening) dispatcher.removeConnection(connection, caller);
				printIfNotCommon(e);
			}
		}
	}

	//-------------------------------------------------------------------------

	private final ServerDispatcher dispatcher = new ServerDispatcher();

	private void fireSubscriptionRequest(User subscriber)
	{
		Iterator iter = services.values().iterator();
		while (iter.hasNext())
		{
			ServiceAgent agent = (ServiceAgent)iter.next();
			agent.addNotificationListener(subscriber);
		}
	}

	private void fireSubscriptionCancelled(User subscriber)
	{
		Iterator iter = services.values().iterator();
		while (iter.hasNext())
		{
			ServiceAgent agent = (ServiceAgent)iter.next();
			agent.removeNotificationListener(subscriber);
		}
	}

	//-------------------------------------------------------------------------

	private class ServerDispatcher extends TraceableThread
	{
		/**
		 * Each value is a single ServerConnection, or a LinkedList of them once a user has two or
		 * more listening calls.
		 */
		private final ConcurrentHashMap connectionsByUsers = new ConcurrentHashMap(); // isUserListening reads it from other threads
		/**
		 * Listening calls whose caller was authorized as null. They are touched only from
		 * dispatcher tasks.
		 */
		private final LinkedList anonymousConnections = new LinkedList();

		/**
		 * Created by a field initializer, so this thread is already running before the outer
		 * constructor's body starts the listener.
		 */
		public ServerDispatcher()
		{
			super("Server dispatcher, port: "+port);
			this.setDaemon(true);
			this.start();
		}

		/**
		 * A unit of work run on the dispatcher thread. When the dispatcher has already shut down,
		 * taskRejected is called instead of performTask, so any thread waiting on the result is
		 * released.
		 */
		private abstract class Task
		{
			public abstract void performTask();

			public void taskRejected() {}
		}

		/**
		 * A first-in, first-out queue whose monitor also guards the dispatcher's own isShutdown
		 * flag.
		 */
		private final LinkedList tasksToExecute = new LinkedList();

		/**
		 * Takes tasks one at a time in order and runs each outside the queue lock, so threads
		 * putting tasks are not blocked. A Throwable from a task is logged and the loop goes on.
		 * After the shutdown task sets the flag, the next pass rejects everything still queued and
		 * the thread ends.
		 */
		public void run()
		{
			try
			{
				while (true)
				{
					try
					{
						Task task;
						synchronized (tasksToExecute)
						{
							// Refers to the dispatcher's own field, which the shutdown task sets,
							// and not to the server-wide array.
							if (isShutdown)
							{
								for (Iterator iter = tasksToExecute.iterator(); iter.hasNext();)
								{
									Task taskToReject = (Task)iter.next();
									taskToReject.taskRejected();
								}
								break;
							}

							if (tasksToExecute.isEmpty())
							{
								try { tasksToExecute.wait(); }
								catch (InterruptedException e) {}
								// Goes back to the top so the flag and the queue are checked again
								// after any wake-up.
								continue;
							}

							task = (Task)tasksToExecute.removeFirst();
						}
						if (task != null) task.performTask();
					}
					catch (Throwable ex)
					{
						OmeaLogger.getLogger("torn.omea.net").log(Level.SEVERE, "Followed error occured during task processing", ex);
					}
				}
			}
			finally
			{
				OmeaLogger.getLogger("torn.omea.net").log(Level.INFO, "Shutdown server message dispatcher");
			}
		}

		/**
		 * A task put from another thread is queued and runs later on the dispatcher. A task put
		 * from the dispatcher thread itself runs at once in place.
		 */
		private void putTask(Task code)
		{
			// Uses the server-wide flag, so once GenericServer.shutdown has set it, new tasks are
			// rejected without being queued.
			if (isShutdownGet())
			{
				code.taskRejected();
				return;
			}

			if (Thread.currentThread() != this)
			{
				synchronized (tasksToExecute)
				{
					if (!isShutdown)
					{
						tasksToExecute.addLast(code);
						tasksToExecute.notifyAll();
					}
					else
					{
						code.taskRejected();
						return;
					}
				}
			}
			else
			{
				code.performTask();
			}
		}

		private boolean isShutdown = false;

		/**
		 * Queued behind earlier tasks, so sends already waiting finish first. The task sets the
		 * flag under the queue lock, then closes every user and anonymous listening call and
		 * cancels each user's subscription with every agent.
		 */
		public void shutdown()
		{
			putTask(new Task()
			{
				public void taskRejected()
				{
					assert false;
				}

				public void performTask()
				{
					synchronized (tasksToExecute)
					{
						assert !isShutdown;
						isShutdown = true;
					}

					for (Iterator iter = connectionsByUsers.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry entry = (Map.Entry)iter.next();
						Object connection = entry.getValue();
						if (connection instanceof LinkedList)
						{
							for (Iterator citer = ((LinkedList)connection).iterator(); citer.hasNext();)
							{
								ServerConnection serverConnection = (ServerConnection)citer.next();
								serverConnection.close();
							}
							((LinkedList)connection).clear();
						}
						else
						{
							((ServerConnection)connection).close();
						}
						// Removing the entry makes isUserListening stop reporting this user.
						iter.remove();
						fireSubscriptionCancelled((User)entry.getKey());
					}
					connectionsByUsers.clear();

					for (Iterator iter = anonymousConnections.iterator(); iter.hasNext();)
					{
						ServerConnection serverConnection = (ServerConnection)iter.next();
						serverConnection.close();
					}
					anonymousConnections.clear();
				}
			});
		}

		/**
		 * Calls whose client confirmation has arrived but has not yet been consumed. Its monitor
		 * links the reading thread in confirmationGot with the dispatcher in waitForConfirmation.
		 */
		private final HashSet confirmedConnections = new HashSet();

		public void confirmationGot(final ServerConnection connection)
		{
			synchronized (confirmedConnections)
			{
				confirmedConnections.add(connection);
				confirmedConnections.notifyAll();
			}
		}

		/**
		 * Consumes one confirmation for the call, waiting until a fixed deadline. A wake-up for
		 * another call, or an interrupt, loops back and recomputes the time left. For example,
		 * with 10000 ms and a wake-up after 4000 ms, the next wait is about 6000 ms; at or past
		 * the deadline it throws OmeaIOException.
		 */
		private void waitForConfirmation(final ServerConnection connection, int miliseconds) throws OmeaIOException
		{
			final long timeout = System.currentTimeMillis()+miliseconds;

			while (true)
			{
				synchronized (confirmedConnections)
				{
					if (confirmedConnections.remove(connection)) return;
					try
					{
						long timeLeft;
						if ((timeLeft = timeout - System.currentTimeMillis()) <= 0)
							throw new OmeaIOException("Message receive have not been confirmed");
						confirmedConnections.wait(timeLeft);
					}
					catch (InterruptedException e) {}
				}
			}
		}

		/**
		 * A confirmation left over before a send would be taken as the reply to the next message,
		 * so it is logged as a warning but kept.
		 */
		private void assertNoConfirmation(final ServerConnection connection)
		{
			synchronized (confirmedConnections)
			{
				if (confirmedConnections.contains(connection))
					OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "There is already confirmation for connection");
			}
		}

		/**
		 * How long each recipient has to confirm. Recipients are served one after another, so one
		 * slow client delays the rest by up to this much.
		 */
		private static final int CLIENT_CONFIRMATION_TIMEOUT = 10000; //ms

		/**
		 * Returns at once while the send runs on the dispatcher. The handler decides whether
		 * anonymous calls get the message and, user by user, who else does. Each recipient gets
		 * the message wrapped in a one-element array and must confirm before the next is sent. A
		 * failed call is closed and removed.
		 */
		public void broadcastToAll(final String service, final Object message, final BroadcastHandler handler)
		{
			putTask(new Task()
			{
				public void taskRejected()
				{
					OmeaLogger.getLogger("torn.omea.net").log(Level.WARNING, "Message broadcast request rejected");
				}

				public void performTask()
				{
					if (handler.sendToAnonymous(message))
					{
						for (Iterator iter = anonymousConnections.iterator(); iter.hasNext();)
						{
							ServerConnection connection = (ServerConnection)iter.next();

							try
							{
								assertNoConfirmation(connection);

								connection.say(service, new Object[]{message});
								waitForConfirmation(connection, CLIENT_CONFIRMATION_TIMEOUT);
							}
							catch (OmeaException e)
							{
								connection.close();
								iter.remove();
								printIfNotCommon(e);
							}
						}
					}

					for (Iterator iter = connectionsByUsers.entrySet().iterator(); iter.hasNext();)
					{
						final Map.Entry entry = (Map.Entry)iter.next();
						final User user = (User)entry.getKey();
						if (!handler.sendToUser(user, message)) continue;

						Object connection = entry.getValue();
						if (connection instanceof LinkedList)
						{
							for (Iterator citer = ((LinkedList)connection).iterator(); citer.hasNext();)
							{
								final ServerConnection _connection = (ServerConnection)citer.next();

								assertNoConfirmation(_connection);

								try
								{
									_connection.say(service, new Object[]{message});
									waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
								}
								catch (OmeaException e)
								{
									OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user "+user+" corrupted. Closing onnection "+_connection.hashCode(), e);
									_connection.close();
									citer.remove();
								}
							}
							// A user whose last listening call failed is dropped and unsubscribed
							// from every agent.
							if (((LinkedList)connection).isEmpty())
							{
								iter.remove();
								fireSubscriptionCancelled(user);
							}
						}
						else
						{
							final ServerConnection _connection = (ServerConnection)connection;

							assertNoConfirmation(_connection);

							try
							{
								_connection.say(service, new Object[]{message});
								waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
							}
							catch (OmeaException e)
							{
								OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user "+user+" corrupted. Closing onnection "+_connection.hashCode());
								_connection.close();
								iter.remove();
								fireSubscriptionCancelled(user);
							}
						}
					}
				}
			});
		}

		/**
		 * Blocks until the dispatcher answers. The possible answers are success, an OmeaException
		 * from a failed call, noSuchUser when the user has no listening call left, or
		 * serverShutdown when the task is rejected. When the user has several calls, each one is
		 * tried.
		 */
		public void sendToUser(final String service, final User user, final Object message) throws OmeaException
		{
			// Checked first because connectionsByUsers is a ConcurrentHashMap, and its get rejects
			// a null key.
			if (user == null)
				throw new NullPointerException("User cannot be null");
			// A one-slot holder that the task fills and whose monitor the caller waits on; null
			// means no answer yet.
			final Object[] result = new Object[]{null};
			putTask(new Task()
			{
				public void taskRejected()
				{
					synchronized (result)
					{
						result[0] = OmeaErrors.serverShutdown();
						result.notifyAll();
					}
				}

				public void performTask()
				{
					Object connection = connectionsByUsers.get(user);
					if (connection == null)
					{
						synchronized (result)
						{
							result[0] = OmeaErrors.noSuchUser(user);
							result.notifyAll();
						}
						return;
					}

					if (connection instanceof LinkedList)
					{
						for (Iterator iter = ((LinkedList)connection).iterator(); iter.hasNext();)
						{
							ServerConnection _connection = (ServerConnection)iter.next();

							assertNoConfirmation(_connection);

							try
							{
								_connection.say(service, new Object[]{message});
								waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
							}
							catch (OmeaException e)
							{
								OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user "+user+" corrupted. Closing onnection "+_connection.hashCode());
								_connection.close();
								iter.remove();
								synchronized (result)
								{
									result[0] = e;
									result.notifyAll();
								}
							}
						}
						if (((LinkedList)connection).isEmpty())
						{
							connectionsByUsers.remove(user);
							fireSubscriptionCancelled(user);
							synchronized (result)
							{
								result[0] = OmeaErrors.noSuchUser(user);
								result.notifyAll();
							}
							return;
						}
					}
					else
					{
						ServerConnection _connection = (ServerConnection)connection;

						assertNoConfirmation(_connection);

						try
						{
							_connection.say(service, new Object[]{message});
							waitForConfirmation(_connection, CLIENT_CONFIRMATION_TIMEOUT);
						}
						catch (OmeaException e)
						{
							OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication with user "+user+" corrupted. Closing onnection "+_connection.hashCode());
							_connection.close();
							connectionsByUsers.remove(user);
							fireSubscriptionCancelled(user);
							synchronized (result)
							{
								result[0] = e;
								result.notifyAll();
							}
							return;
						}
					}

					synchronized (result)
					{
						result[0] = "OK";
						result.notifyAll();
					}
				}
			});

			// Loops so that interrupts and wake-ups before the answer are ignored. An
			// OmeaException answer is rethrown, and any other non-null answer means success.
			while(true)
			{
				synchronized (result)
				{
					if (result[0] == null)
					{
						try { result.wait(); }
						catch (InterruptedException e) { }
					}
					if (result[0] instanceof OmeaException) throw (OmeaException)result[0];
					if (result[0] != null) break;
				}
			}
		}

		/**
		 * Adds a listening call: anonymous calls go to their list, and user calls go to the user's
		 * entry. A single call turns into a list on the second one; for example, c1 is stored as
		 * c1, then c2 makes it [c1, c2]. Every agent is told of the subscription each time, even
		 * when the user already had a call.
		 */
		public void putConnection(final ServerConnection connection, final User user)
		{
			putTask(new Task()
			{
				public void performTask()
				{
					if (user == null)
					{
						anonymousConnections.add(connection);
					}
					else
					{
						Object connections = connectionsByUsers.get(user);
						if (connections instanceof LinkedList)
						{
							((LinkedList)connections).add(connection);
						}
						else if (connections != null)
						{
							LinkedList _connections = new LinkedList();
							_connections.add(connections);
							_connections.add(connection);
							connectionsByUsers.put(user, _connections);
						}
						else
						{
							connectionsByUsers.put(user, connection);
						}

						fireSubscriptionRequest(user);
					}
				}
			});
		}

		/**
		 * For a user, the entry and subscription are dropped only when the user's last call goes.
		 * A single stored call that is not this one is left alone.
		 */
		public void removeConnection(final ServerConnection connection, final User user)
		{
			putTask(new Task()
			{
				public void performTask()
				{
					if (user == null)
					{
						anonymousConnections.remove(connection);
						return;
					}
					Object connections = connectionsByUsers.get(user);
					if (connections instanceof LinkedList)
					{
						((LinkedList)connections).remove(connection);
						if (!((LinkedList)connections).isEmpty()) return;
					}
					else if (connections != connection) return;
					connectionsByUsers.remove(user);
					fireSubscriptionCancelled(user);
				}
			});
		}
	}

	//-------------------------------------------------------------------------

	public boolean isUserListening(User user)
	{
		// Reads the concurrent map directly from the caller's thread rather than through the
		// dispatcher.
		return !isShutdownGet() && dispatcher.connectionsByUsers.containsKey(user);
	}

	//-------------------------------------------------------------------------

	public void dispatchMessage(String service, Object message, BroadcastHandler handler)
	{
		dispatcher.broadcastToAll(service, message, handler);
	}

	//-------------------------------------------------------------------------

	public void sendToUser(String service, User user, Object message) throws OmeaException
	{
		dispatcher.sendToUser(service, user, message);
	}

	//-------------------------------------------------------------------------

	public void enableStandardUtilities()
	{
		// Registers a "/std" agent that answers PING with PING and TIME with the server's current
		// Date. Any other request gets no reply, and the agent keeps no subscribers.
		setServiceProvider("/std",
			new ServiceAgent()
			{
				public void handleCall(Object request, Call call) throws OmeaIOException
				{
					if ("PING".equals(request))
					{
						call.say("PING");
					}
					else if ("TIME".equals(request))
					{
						call.say(new Date());
					}
				}

				public void addNotificationListener(User subscriber) 
				{
				}

				public void removeNotificationListener(User subscriber) 
				{
				}
			}
		);
	}

	//-------------------------------------------------------------------------

	public static void printIfNotCommon(Throwable ex)
	{
		// Every communication error is logged, with its stack trace, at FINE level only.
		OmeaLogger.getLogger("torn.omea.net").log(Level.FINE, "Communication error", ex);
	}

	//-------------------------------------------------------------------------
}

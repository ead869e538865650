/*
 * Keeps a session's source and its listeners and delivers four events to them: subclasses supply
 * the connection state and the closing, and call the protected fire methods when something
 * happens. Listeners are always called on the event dispatch thread, because an event raised on
 * any other thread is posted there first.
 */
package palio.application.session;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

/** A session of the application with a server's instance; its listeners hear of it on the event thread. */
public abstract class CommonsSession {
	protected SessionSource source;
	private final ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	public CommonsSession(SessionSource source) {
		this.source = source;
	}

	public SessionSource getSource() {
		return source;
	}

	public String getName() {
		return source.getName();
	}

	public abstract boolean isConnected();

	public abstract void closeSession();

	public synchronized void addSessionListener(SessionListener listener) {
		listeners.add(listener);
	}

	public synchronized void removeSessionListener(SessionListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Codes for fire; any code other than the first three is delivered as connectionLost.
	 */
	private static final int OPENED = 0, CLOSED = 1, ESTABLISHED = 2, LOST = 3;

	private void fire(final int event, final Exception cause) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Re-enters fire on the event thread, so the delivery below runs only there.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fire(event, cause);
				}
			});
			return;
		}
		ArrayList<SessionListener> all;
		synchronized (this) {
			// The snapshot taken under the lock lets a listener add or remove listeners while the
			// loop runs.
			all = new ArrayList<SessionListener>(listeners);
		}
		for (SessionListener listener : all)
			if (event == OPENED)
				listener.sessionStarted(this);
			else if (event == CLOSED)
				listener.sessionFinished(this);
			else if (event == ESTABLISHED)
				listener.connectionEstablished(this);
			else
				listener.connectionLost(this, cause);
	}

	protected void fireSessionOpened() {
		fire(OPENED, null);
	}

	protected void fireSessionClosed() {
		fire(CLOSED, null);
	}

	protected void fireConnectionEstablished() {
		fire(ESTABLISHED, null);
	}

	protected void fireConnectionLost(Exception cause) {
		fire(LOST, cause);
	}

	public String toString() {
		return getName();
	}
}

/*
 * A static registry of the open sessions, the active one and the workspace listeners; each change
 * notifies a copy of the listener list, so a listener may register another during notification. No
 * member is synchronized.
 */
package palio.application.session;

import java.util.ArrayList;
import java.util.List;

/** The sessions open in the application and the active one; use it on the event thread. */
public class WorkspaceManager {
	private static final ArrayList<WorkspaceListener> listeners = new ArrayList<WorkspaceListener>();
	private static final ArrayList<CommonsSession> sessions = new ArrayList<CommonsSession>();
	private static CommonsSession active;

	public static void addWorkspaceListener(WorkspaceListener listener) {
		listeners.add(listener);
	}

	public static List<CommonsSession> getSessions() {
		return new ArrayList<CommonsSession>(sessions);
	}

	public static CommonsSession getActiveContext() {
		return active;
	}

	public static void addSession(CommonsSession session) {
		// A session already present is ignored, so listeners hear sessionAdded only once per
		// session.
		if (sessions.contains(session)) return;
		sessions.add(session);
		for (WorkspaceListener listener : new ArrayList<WorkspaceListener>(listeners))
			listener.sessionAdded(session);
	}

	public static void setActiveContext(CommonsSession session) {
		// Setting the same session again, null included, notifies nobody.
		if (session == active) return;
		CommonsSession old = active;
		active = session;
		for (WorkspaceListener listener : new ArrayList<WorkspaceListener>(listeners))
			listener.activeSessionChanged(old, session);
	}

	/** Closes the session and removes it; another one, if any, becomes active. */
	public static void closeSession(CommonsSession session) {
		// The session is closed before the membership check, so an unknown session is still closed
		// but no listener hears of it.
		session.closeSession();
		if (!sessions.remove(session)) return;
		// The last-added remaining session becomes active, and listeners hear activeSessionChanged
		// before sessionRemoved.
		if (session == active) setActiveContext(sessions.isEmpty() ? null : sessions.get(sessions.size() - 1));
		for (WorkspaceListener listener : new ArrayList<WorkspaceListener>(listeners))
			listener.sessionRemoved(session);
	}
}

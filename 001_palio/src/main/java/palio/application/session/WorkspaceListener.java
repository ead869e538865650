package palio.application.session;

/** Told, on the event thread, of the sessions of the workspace and the active one. */
public interface WorkspaceListener {
	void sessionAdded(CommonsSession session);

	void sessionRemoved(CommonsSession session);

	void activeSessionChanged(CommonsSession oldSession, CommonsSession newSession);
}

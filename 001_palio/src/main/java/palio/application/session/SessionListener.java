package palio.application.session;

/** Told, on the event thread, of a session's log-in, close and connection state. */
public interface SessionListener {
	void sessionStarted(CommonsSession session);

	void sessionFinished(CommonsSession session);

	void connectionEstablished(CommonsSession session);

	void connectionLost(CommonsSession session, Exception cause);
}

package palio.application.session;

/** Where a session connects to (host, port, instance) and who logs in by default. */
public interface SessionSource {
	String getName();

	String getHost();

	int getPort();

	String getInstance();

	String getDefaultLogin();

	String getDefaultPassword();
}

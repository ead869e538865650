/*
 * A SessionSource holding, in final fields, the five connection values given to its constructor;
 * getName builds the display name from them and toString returns it.
 */
package palio.application.session;

public class DefaultSessionSource implements SessionSource {
	private final String login;
	private final String password;
	private final String host;
	private final int port;
	private final String instance;

	public DefaultSessionSource(String login, String password, String host, int port, String instance) {
		this.login = login;
		this.password = password;
		this.host = host;
		this.port = port;
		this.instance = instance;
	}

	/** login@host[:port]/instance, the port only when it is not the default 5465. */
	public String getName() {
		// Example: login "u", host "h", port 5465 and instance "i" give u@h/i, while a null or
		// empty login with port 80 gives h:80/i.
		return (login != null && login.length() > 0 ? login + '@' : "") + host + (port != 5465 ? ":" + port : "") + '/' + instance;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getInstance() {
		return instance;
	}

	public String getDefaultLogin() {
		return login;
	}

	public String getDefaultPassword() {
		return password;
	}

	public String toString() {
		return getName();
	}
}

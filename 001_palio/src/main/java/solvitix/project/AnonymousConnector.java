/*
 * Builds a client for the given host and port that answers the authorization step with a null
 * credential and uses the shared default time limits. The delegate does nothing when a
 * subscription starts or fails.
 */
package solvitix.project;

import solvitix.prefs.TimeoutsManager;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.GenericClient;

/** A connection without log-in to a server's designer service: it reaches palio.commons only. */
public class AnonymousConnector {

	public static Client anonymousClient(String host, int port) {
		return new DefaultClient(host, port, 1, new GenericClient.Delegate() {
			public void subscriptionStarted() {
			}

			// Failures are dropped here, so callers learn nothing of them through this delegate.
			public void subscriptionFailed(OmeaException e) {
			}

			public void authorization(Call call) throws OmeaException {
				// This is the whole authorization step: no login or password is sent.
				call.say(null);
			}
		}, TimeoutsManager.getInstance());
	}
}

/*
 * Holds one designer's connection to the server and everything built on it. startLogon drives a
 * LoginProcess that creates a DesignerClient and runs its initialize check of the user and
 * versions. openSession then stores the client, connects the palio and versioner environments and
 * attaches every registered notification consumer by service name. The consumers map is shared by
 * registerConsumer and openSession, so consumers registered before or after connecting both reach
 * the client. The query and message helpers go through getConnection, so they throw until a
 * session is open; closeSession undoes openSession and clears the user.
 */
package solvitix.project;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import solvitix.Globals;
import solvitix.Version;
import solvitix.main.MainFrame;
import solvitix.prefs.TimeoutsManager;
import solvitix.types.VersionerEnvironment;
import solvitix.util.DesignerLogger;
import solvitix.util.Language;

import palio.application.log.CommonsLogger;
import palio.application.log.Reports;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.LoginProcess;
import palio.application.session.SessionSource;
import palio.connectors.SQLConnector;
import palio.services.ServiceCenter;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.GenericClient;
import torn.omea.net.NotificationConsumer;
import torn.omea.utils.JavaUtils;
import torn.stdframe.LoginDialog;
import torn.util.ResourceManager;
import torn.util.process.ProcessMonitor;

public class Session extends CommonsSession
{
	/**
	 * The palio environment is connected for every user; the two versioner environments only for
	 * non-admin users, as openSession and refreshData show.
	 */
	private final PalioEnvironment palioEnvironment = new PalioEnvironment ("palio.designer-sql", this);
	private final VersionerEnvironment versionerEnvironment = new VersionerEnvironment ("palio.versioner-sql", this, false);
	private final VersionerEnvironment versionerSourceEnvironment = new VersionerEnvironment ("palio.versioner-source-sql", this, true);
	/**
	 * Maps a service name to the consumer that receives that service's notifications; registering
	 * the same service again replaces the earlier consumer. registerConsumer and openSession both
	 * lock on it.
	 */
	private final Map<String, NotificationConsumer> consumers = new HashMap <> (7);

	/**
	 * Records the consumer first so any later openSession attaches it, then attaches it at once if
	 * a client already exists.
	 */
	public void registerConsumer (String service, NotificationConsumer consumer)
	{ synchronized (consumers)
	{ consumers.put (service, consumer);
	}
		if (connection != null) connection.setReaderForService (service, consumer);
	}

	/**
	 * Receives results of background executions started by startExecution and logs each one as
	 * info, with the response text attached as a report.
	 */
	private final NotificationConsumer executionResults = new NotificationConsumer ()
	{
		@Override
		public void subscriptionStarted ()
		{ }

		@Override
		public void subscriptionStoped ()
		{ }

		@Override
		public void consumeNotification (Object message)
		{
			// The payload must be a two-element array holding the object id, then the response
			// string; any other shape fails with a ClassCastException.
			Long objectId = (Long) ((Object []) message) [0];
			String response = (String) ((Object []) message) [1];

			DesignerLogger.getLogger ("solvitix.services.executor").log (Level.INFO, Language.getText ("objects.executor.successful-background",
					objectId.toString ()), Reports.createStaticReport (response));
		}
	};

	/**
	 * Logs the outcome of requests sent to the versioner-files service: a Throwable payload is
	 * logged as severe with the exception, anything else as success.
	 */
	private final NotificationConsumer versionerResults = new NotificationConsumer ()
	{
		@Override
		public void subscriptionStarted ()
		{ }

		@Override
		public void subscriptionStoped ()
		{ }

		@Override
		public void consumeNotification (Object message)
		{
			if (message instanceof Throwable)
				DesignerLogger.getLogger ("solvitix.services.versioner").log	(Level.SEVERE, Language.getText ("versions.cannot-create-file"), ((Throwable) message));
			else
				DesignerLogger.getLogger ("solvitix.services.versioner").log	(Level.INFO, Language.getText ("versions.file-created"));
		}
	};

	/**
	 * Same pattern for the portal-files service: a Throwable payload is logged as severe with the
	 * exception, any other payload as a completion notice.
	 */
	private final NotificationConsumer portalFileResults = new NotificationConsumer ()
	{
		@Override
		public void subscriptionStarted ()
		{ }

		@Override
		public void subscriptionStoped ()
		{ }

		@Override
		public void consumeNotification (Object message)
		{
			if (message instanceof Throwable)
				DesignerLogger.getLogger ("solvitix.portal-files").log (Level.SEVERE, Language.getText ("portal-files.execute-failed"), ((Throwable) message));
			else
				DesignerLogger.getLogger ("solvitix.portal-files").log (Level.INFO, Language.getText ("portal-files.execute-completed"));
		}
	};

	/**
	 * Set only by openSession and cleared by closeSession; while null, getConnection throws a
	 * not-connected error.
	 */
	private DesignerClient connection;

	/**
	 * Loaded by DesignerClient.initialize when still null and cleared by closeSession; a
	 * DesignerUser supplies roles and name, an AdminUser switches on admin mode.
	 */
	private PalioUser user;
	/**
	 * Last subscription failure reported by the client delegate, reset to null when a subscription
	 * starts.
	 */
	private Exception connectionError;

	public PalioEnvironment palio ()
	{ return palioEnvironment;
	}

	public VersionerEnvironment versioner ()
	{ return versionerEnvironment;
	}

	public VersionerEnvironment versionerSource ()
	{ return versionerSourceEnvironment;
	}

	/**
	 * Registers the three built-in consumers before any client exists, so openSession attaches
	 * them when a connection is opened.
	 */
	public Session (SessionSource source)
	{ super (source);
		registerConsumer ("palio.executor", executionResults);
		registerConsumer ("palio.versioner-files", versionerResults);
		registerConsumer ("palio.portal-files", portalFileResults);
	}

	public boolean isJPalio ()
	{ return true;
	}

	/** Tato metoda vraci instanci Client objektu, ktery odpovida spojeni k OMEA.
	@return Instance objektu, ktery zastupuje spojeni k OMEA.
	@exception OmeaException Vyhazy, pokud spojeni neni navazano.
	*/
	public synchronized DesignerClient getConnection () throws OmeaException
	{ if (connection == null) throw OmeaErrors.contextNotConnected ();
		return connection;
	}

	public PalioUser getUser ()
	{ return user;
	}

	/**
	 * Only designer users carry roles; an admin user or no user gives an empty set.
	 */
	public Set<String> getRoles ()
	{ return user instanceof DesignerUser ? ((DesignerUser) user).getRoles () : Collections.EMPTY_SET;
	}

	public boolean isAdminUser ()
	{ return user instanceof AdminUser;
	}

	/**
	 * With no user, or an admin user, returns the localized admin label.
	 */
	public String getUserName ()
	{ return user instanceof DesignerUser ? ((DesignerUser) user).getName () : Language.getText ("sessions.admin-user");
	}

	/**
	 * Called from the login process once a client exists. Admin users get only the palio
	 * environment; everyone else also gets both versioner environments. Consumers are attached
	 * after the environments and before listeners hear that the session opened.
	 */
	private void openSession (DesignerClient connection)
	{ this.connection = connection;
		if (isAdminUser ())
			palioEnvironment.connect (connection);
		else
		{ palioEnvironment.connect (connection);
			versionerEnvironment.connect (connection);
			versionerSourceEnvironment.connect (connection);
		}

		synchronized (consumers)
		{ for (Map.Entry<String, NotificationConsumer> entry : consumers.entrySet ()) connection.setReaderForService (entry.getKey (), entry.getValue ());
		}
		fireSessionOpened ();
	}

	/**
	 * Disconnects all three environments whether or not they were connected, then shuts the client
	 * down.
	 */
	public void closeSession ()
	{ palioEnvironment.disconnect ();
		versionerEnvironment.disconnect ();
		versionerSourceEnvironment.disconnect ();

		if (connection != null)
		{ connection.shutdown ();
			connection = null;
		}
		// Clearing the user lets initialize fetch the authorized user again on the next login,
		// since it loads one only when user is null.
		user = null;
		fireSessionClosed ();
	}

	/** Tato metoda pouze zjistuje, jestli je spojeni navazano.
	@return True, jestli je spojeni navazano, jinak false.
	*/
	@Override
	public boolean isConnected ()
	{ return connection != null && connection.isOperating ();
	}

	public Exception getConnectionError ()
	{ return connectionError;
	}

	/**
	 * Reloads environment data by disconnecting and reconnecting each environment on the current
	 * client, with the same admin split as openSession; does nothing when no client is held.
	 */
	public void refreshData ()
	{ if (connection == null) return;
		if (isAdminUser ())
		{ palioEnvironment.disconnect ();
			palioEnvironment.connect (connection);
		}
		else
		{ palioEnvironment.disconnect ();
			palioEnvironment.connect (connection);

			versionerEnvironment.disconnect ();
			versionerEnvironment.connect (connection);

			versionerSourceEnvironment.disconnect ();
			versionerSourceEnvironment.connect (connection);
		}
	}

	/**
	 * Static and keyed by session, so startLogon can bring back a still-open dialog for this
	 * session instead of opening a second one.
	 */
	private static final HashMap<CommonsSession, LoginDialog> existingLoginDialogs = new HashMap<> ();

	/**
	 * Returns at once if already connected. Otherwise it shows this session's pending login
	 * dialog, or starts a new LoginProcess whose callbacks build the client, check it and open the
	 * session.
	 */
	public void startLogon ()
	{ if (isConnected ()) return;

		LoginDialog existingDialog = existingLoginDialogs.get (this);
		if (existingDialog != null)
			existingDialog.show ();
		else
		{ final String defaultLogin = source.getDefaultLogin ();
			final String defaultPassword = source.getDefaultPassword ();

			boolean attemptAutoLogon = false;
			LoginProcess loginProcess = new LoginProcess (true, true, null)
			{ private ProcessMonitor processMonitor;

				@Override
				protected void showErrorMessage (Exception ex)
				{ DesignerLogger.getLogger ("solvitix.session").log (Level.SEVERE, "cannot-start-session", ex);
				}

				@Override
				protected void initializeSession (Client session) throws OmeaException
				{ ((DesignerClient) session).initialize ();
				}

				@Override
				protected void loginAttemptFinished ()
				{ if (getSession () != null) openSession ((DesignerClient) getSession ());
				}

				@Override
				protected Client createSession (String login, String password)
				{ Session.this.source = new DefaultSessionSource (login, password, Session.this.source.getHost (), Session.this.source.getPort (), Session.this.source.getInstance ());
					return new DesignerClient (login, password);
				}

				@Override
				protected ProcessMonitor createLoginMonitor (Runnable process)
				{
					processMonitor = super.createLoginMonitor (process);
					final String applicationMode = Globals.getStringParameter ("application.mode");
					// In multiple-sites mode the wait dialog is parented to this session's main
					// frame rather than the default.
					if ("multiple-sites".equals (applicationMode)) processMonitor.setWaitDialogParent (MainFrame.getFrame (Session.this));
					return processMonitor;
				}

				@Override
				protected LoginDialog createLoginDialog ()
				{ LoginDialog dialog = super.createLoginDialog ();
					// mapovani dialogu na jeho session pod jednim klicem;
					// v jednom okamziku bude pod jednim klicem pravdepodobne jen jeden dialog -
					// ten, ktery s timto klicem vznikl
					existingLoginDialogs.put (Session.this, dialog);
					// Dropping the map entry when the window closes lets the next startLogon build
					// a fresh dialog.
					dialog.addWindowListener (new WindowAdapter ()
					{ @Override
						public void windowClosed (WindowEvent e)
						{ existingLoginDialogs.remove (Session.this);
						}
					});
					dialog.setLogin (defaultLogin);
					dialog.setPassword (defaultPassword);
					return dialog;
				}
			};
			loginProcess.setLoginDialogIcon (ResourceManager.getIcon ("icon/designer16x16.gif").getImage ());
			// Appends the source name to the default title so dialogs of different sessions can be
			// told apart.
			loginProcess.setLoginDialogTitle (loginProcess.getLoginDialogTitle () + " : " + source.getName ());
			loginProcess.start ();
		}
	}




	/**
	 * Network client bound to the current source's host and port; its delegate reports
	 * subscription state into connectionError and the session listeners, and answers the
	 * authorization call with instance, login and password.
	 */
	class DesignerClient extends DefaultClient
	{ public DesignerClient (final String login, final String password)
		{ super	(source.getHost (), source.getPort (), 2,
							new GenericClient.Delegate ()
							{
				public void subscriptionStarted ()
				{ connectionError = null;
										fireConnectionEstablished ();
				}

				public void subscriptionFailed (OmeaException ex)
				{ DesignerLogger.getLogger ("solvitix.session").log (Level.FINE, "subscription-failed", ex);
										connectionError = ex;
										fireConnectionLost (ex);
				}

				public void authorization (Call call) throws OmeaException
				{ call.say (new Object [] {source.getInstance (), login, password});
				}
							}, TimeoutsManager.getInstance ());
		}

		/**
		 * Compares versions reported by the server: an unmet PALIO requirement or a required
		 * designer build above this build aborts with an OmeaException, while an old database only
		 * logs a warning.
		 */
		private void initialize () throws OmeaException
		{ // jesli jeste neni nastaven user, nacte autorizovaneho usera pro aplikaci
			if (user == null) user = (PalioUser) CallCases.getAuthorizedUser (this).call ();

			Map<String, String> versions = (Map<String, String>) CallCases.query (this, "palio.instance", "VERSIONS").call ();

			String requiredPalio = Version.getRequiredPalioVersion ();
			String currentPalio = versions.get ("PALIO");
			if (JavaUtils.compareVersions (requiredPalio, currentPalio) > 0)
				throw new OmeaException (Language.getText ("versions.tooNewClient", currentPalio, requiredPalio));

			String requiredDesigner = versions.get ("REQUIRED_DESIGNER");
			String currentDesigner = Version.getBuildNumber ();
			// Both build strings must be plain integers or parseInt throws NumberFormatException.
			// Example: required 120 and current 118 give 120 > 118, so the login is refused.
			if (Integer.parseInt(requiredDesigner) > Integer.parseInt(currentDesigner))
				throw new OmeaException (Language.getText ("versions.tooOldClient", currentDesigner, requiredDesigner));

			String requiredDatabase = versions.get ("REQUIRED_DATABASE");
			String currentDatabase = versions.get ("DATABASE");
			// A database below the required version is only logged as a warning and initialization
			// continues.
			if (JavaUtils.compareVersions (requiredDatabase, currentDatabase) > 0)
				CommonsLogger.getLogger ("palio.application").log (Level.WARNING, Language.getText ("versions.tooOldDatabase", currentDatabase, requiredDatabase));
		}
	}

	/**
	 * A null argument asks the modules service for every module; getFunctions sends a module name
	 * to the same service to get its functions.
	 */
	public PalioModuleEntry [] getAllModules () throws OmeaException
	{ return (PalioModuleEntry []) CallCases.query (getConnection (), "palio.modules", null).call ();
	}

	public PalioFunctionEntry [] getFunctions (String module) throws OmeaException
	{
		return (PalioFunctionEntry []) CallCases.query (getConnection (), "palio.modules", module).call ();
	}

	public String [] getAllObjectsCompilationLog () throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.compiler", null).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (String []) result;
	}

	public String [] getCompilationLog (Long typeID, String code, String body) throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.compiler", new Object [] {typeID, code, body}).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (String []) result;
	}

	public String getExecutionResult (Long objectId) throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.executor", objectId).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (String) result;
	}

	/**
	 * Fire-and-forget message; any notification on the same service is handled by
	 * executionResults, while getExecutionResult queries the result synchronously.
	 */
	public void startExecution (Long objectId) throws OmeaException
	{ DesignerLogger.getLogger ("solvitix.services.executor").log (Level.INFO, Language.getText ("objects.executor.background-execution-started",
			objectId.toString ()));
		CallCases.message (getConnection (), "palio.executor", new Object [] {objectId}).call ();
	}

	public void startVersionFileCreation (Long version, Long diffVersion, String name) throws OmeaException
	{ CallCases.message (getConnection (), "palio.versioner-files", new Object [] {"palio.versioner-files.create", version, diffVersion}).call ();
	}

	public void dropVersionFile (Long versionFile) throws OmeaException
	{ CallCases.message (getConnection (), "palio.versioner-files", new Object [] {"palio.versioner-files.drop", versionFile}).call ();
	}

	public void executeVersionFile (Long versionFile, String [] options) throws OmeaException
	{ CallCases.message (getConnection (), "palio.versioner-files", new Object [] {"palio.versioner-files.execute", versionFile, options}).call ();
	}

	public void executeSourceVersionFile (Long versionFile, String [] options) throws OmeaException
	{ CallCases.message (getConnection (), "palio.versioner-files", new Object [] {"palio.versioner-files.source-execute", versionFile, options}).call ();
	}

	public Long createDesignerUser (String login, String firstName, String lastName, String password, String description) throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.admin-users", new Object []
						{"palio.admin-users.create", login, firstName, lastName, password, description}).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (Long) result;
	}

	public void changeUserPassword (String login, String oldPassword, String newPassword) throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.commons", new Object []
						{ServiceCenter.COMMONS_PASSWD, new DesignerUser (null, login, source.getInstance (), null, null), oldPassword, newPassword}).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		assert CallParts.CONFIRMATION.equals (result);
	}

	public Map<String, String> getConnectors () throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.connectors", "palio.connectors").call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (Map<String, String>) result;
	}

	public SQLConnector.QueryResult executeSQLquery (String connector, String query, long start, int count) throws OmeaException
	{ Object result = CallCases.query (getConnection (), "palio.connectors", new Object [] {connector, query, start, count}).call ();
		if (result instanceof Throwable) throw new OmeaException ((Throwable) result);
		return (SQLConnector.QueryResult) result;
	}
}

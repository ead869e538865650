/*
 * Drives one log-in: start shows the dialog, whose action calls attempt, which runs createSession
 * and then initializeSession inside the process given to createLoginMonitor and posts the outcome
 * to finished on the event thread. Only a successful finished sets session, so the window-closed
 * listener can tell a cancel or failure, where session is still null, from a success that has
 * already called loginAttemptFinished.
 */
package palio.application.session;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import palio.application.Home;
import palio.application.util.CommonsLanguage;
import palio.application.util.ErrorTranslator;
import palio.application.util.Messages;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Client;
import torn.stdframe.LoginDialog;
import torn.util.process.ProcessMonitor;

/**
 * A log-in: the login dialog, then createSession and initializeSession in the background under a wait monitor.
 * A failed attempt shows its error in the dialog, which stays open for another try (when retry is set);
 * loginAttemptFinished follows a successful attempt, and a cancel too (getSession() is then null).
 */
public abstract class LoginProcess {
	/**
	 * When false, the first failed attempt disposes the dialog instead of leaving it open for
	 * another try.
	 */
	private final boolean retry;
	private final boolean showErrors;
	private final Component parent;
	private String title = Home.getApplicationTitle();
	private Image icon;
	private LoginDialog dialog;
	private Client session;

	public LoginProcess(boolean retry, boolean showErrors, Component parent) {
		this.retry = retry;
		this.showErrors = showErrors;
		this.parent = parent;
	}

	public void setLoginDialogIcon(Image icon) {
		this.icon = icon;
	}

	public String getLoginDialogTitle() {
		return title;
	}

	public void setLoginDialogTitle(String title) {
		this.title = title;
	}

	/** The client of the successful attempt; null before and after a failed or canceled one. */
	public Client getSession() {
		return session;
	}

	public void start() {
		dialog = createLoginDialog();
		dialog.setTitle(title);
		dialog.setIconImage(icon);
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosed(java.awt.event.WindowEvent e) {
				// A success has already called loginAttemptFinished before disposing the dialog,
				// so this covers only a cancel or a failed attempt without retry.
				if (session == null) loginAttemptFinished();
			}
		});
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	protected LoginDialog createLoginDialog() {
		return new LoginDialog(title, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				attempt(dialog.getLogin(), dialog.getPassword());
			}
		});
	}

	private void attempt(final String login, final String password) {
		dialog.setMessage(CommonsLanguage.getText("login.please-wait"), true);
		createLoginMonitor(new Runnable() {
			public void run() {
				Client client = null;
				Exception error = null;
				try {
					client = createSession(login, password);
					// initializeSession runs only after createSession returns; if either throws, a
					// client already created is shut down and no client is passed on.
					initializeSession(client);
				} catch (Exception e) {
					error = e;
					if (client != null) client.shutdown();
					client = null;
				}
				final Client result = client;
				final Exception failure = error;
				// finished works on the dialog and the session field, so it is posted to the event
				// thread rather than called from the process.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						finished(result, failure);
					}
				});
			}
		}).start();
	}

	private void finished(Client client, Exception error) {
		if (error != null) {
			showErrorMessage(error);
			dialog.setMessage(ErrorTranslator.getErrorMessage(error), false);
			// Disposing here fires windowClosed with session still null, so loginAttemptFinished
			// also runs after a failed attempt when retry is off.
			if (!retry) dialog.dispose();
			return;
		}
		session = client;
		dialog.dispose();
		loginAttemptFinished();
	}

	protected ProcessMonitor createLoginMonitor(Runnable process) {
		ProcessMonitor monitor = new ProcessMonitor(CommonsLanguage.getText("login.please-wait"), process);
		// The wait dialog is parented to the login dialog, which start must already have created.
		monitor.setWaitDialogParent(dialog);
		return monitor;
	}

	protected abstract Client createSession(String login, String password) throws OmeaException;

	protected void initializeSession(Client session) throws OmeaException {
	}

	protected void loginAttemptFinished() {
	}

	protected void showErrorMessage(Exception e) {
		if (showErrors) Messages.showErrorMessage(e);
	}
}

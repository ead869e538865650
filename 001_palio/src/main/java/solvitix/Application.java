package solvitix;

import java.awt.Component;

import javax.swing.SwingUtilities;

import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionListener;
import palio.application.session.SessionSource;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

/**
 * The jPALIO Designer: an empty main window and the new-connection dialog (favourites, servers and their
 * instances); each session logged in gets its main window.
 */
public class Application {

	/** Adds a session to the workspace, as the active one, when its log-in succeeds. */
	private static final SessionListener opener = new SessionListener() {
		public void sessionStarted(CommonsSession session) {
			WorkspaceManager.addSession(session);
			WorkspaceManager.setActiveContext(session);
		}

		public void sessionFinished(CommonsSession session) {
		}

		public void connectionEstablished(CommonsSession session) {
		}

		public void connectionLost(CommonsSession session, Exception cause) {
		}
	};

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame.installFrameHandler();
				MainFrame.startEmptyFrame();
				SessionsPane.showNewConnectionDialog();
			}
		});
	}

	/** Logs in to the instance of the server (login dialog), in a new session. */
	public static Session openSession(String host, int port, String instance) {
		return startLogon(new DefaultSessionSource(null, null, host, port, instance));
	}

	/** Logs in to the source's instance (login dialog filled with its defaults), in a new session. */
	public static Session startLogon(SessionSource source) {
		Session session = new Session(source);
		session.addSessionListener(opener);
		session.startLogon();
		return session;
	}

	/** Asks, then closes the session and its main window; an empty main window stays when it was the last. */
	public static void closeSessionWithConfirm(Component parent, Session session) {
		if (!Messages.confirm(parent, Language.getText("app.confirm-close"))) return;
		WorkspaceManager.closeSession(session);
		ModuleManager.closeModules(session);
		if (WorkspaceManager.getSessions().isEmpty() && MainFrame.getFrame(null) == null) MainFrame.startEmptyFrame();
	}

	/** Closes every session and ends the program. */
	public static void exit() {
		for (CommonsSession session : WorkspaceManager.getSessions())
			session.closeSession();
		System.exit(0);
	}
}

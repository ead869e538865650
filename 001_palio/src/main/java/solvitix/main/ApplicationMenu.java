package solvitix.main;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;

import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;

/** The tool bar on top of a main window: the sessions button, showing the state of the window's session. */
public class ApplicationMenu extends JComponent {
	private Session session;

	public ApplicationMenu() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setSession(null);
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		if (session == this.session && getComponentCount() > 0) return;
		this.session = session;
		SessionsPane.SessionAction action = SessionsPane.getSessionsAction();
		action.setSession(session);
		removeAll();
		add(new JButton(action));
		revalidate();
	}
}

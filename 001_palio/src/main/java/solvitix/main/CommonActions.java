/*
 * Builds two menus for a main window. The application menu has one item per module in
 * ModuleManager's order, each opening that module in the given session. After them come a
 * separator, the shared sessions action, disconnect, another separator and exit. The help menu
 * holds only an about box showing the application title and build number.
 */
package solvitix.main;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JMenu;

import solvitix.Application;
import solvitix.Version;
import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.session.CommonsSession;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;

/** The application menu (modules, sessions, close, exit) and the help menu of a main window. */
public class CommonActions {

	public static JMenu createAppMenu(final CommonsSession session) {
		String[][] modules = ModuleManager.getModules();
		// Five fixed entries follow the modules, two separators and three actions, so eight
		// modules give 13 items.
		Object[] items = new Object[modules.length + 5];
		for (int i = 0; i < modules.length; i++) {
			final String id = modules[i][0];
			items[i] = new ExtendedAction(Language.getText(modules[i][2])) {
				public void actionPerformed(ActionEvent e) {
					ModuleManager.openModule((Session) session, id);
				}
			};
		}
		items[modules.length] = "-";
		items[modules.length + 1] = SessionsPane.getSessionsAction();
		items[modules.length + 2] = new ExtendedAction(Language.getText("sessions.disconnect")) {
			public void actionPerformed(ActionEvent e) {
				Application.closeSessionWithConfirm(MainFrame.getFrame(session), (Session) session);
			}
		};
		items[modules.length + 3] = "-";
		items[modules.length + 4] = new ExtendedAction(Language.getText("app.exit")) {
			public void actionPerformed(ActionEvent e) {
				// Exit proceeds only after the user confirms in a dialog on the session's frame.
				if (Messages.confirm(MainFrame.getFrame(session), Language.getText("app.confirm-exit"))) Application.exit();
			}
		};
		return GUIUtils.createMenu(Language.getText("app.menu"), items);
	}

	public static JMenu createHelpMenu() {
		Action about = new ExtendedAction(Language.getText("app.about")) {
			public void actionPerformed(ActionEvent e) {
				Messages.showInfoMessage(null, Language.getText("app.about-text", Home.getApplicationTitle(), Version.getBuildNumber()));
			}
		};
		return GUIUtils.createMenu(Language.getText("app.help"), new Object[] {about});
	}
}

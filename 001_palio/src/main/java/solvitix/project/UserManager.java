/*
 * Two static dialogs for the session's user. changePassword builds a form with the old password
 * and the new one twice, and requires the two new entries to match before the input is accepted.
 * It then asks the session to change the password for the source's default login, and shows any
 * server error. yourAccount shows the login, the user name and the roles in one message.
 */
package solvitix.project;

import java.util.Arrays;

import solvitix.main.MainFrame;
import solvitix.util.Language;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.gui.input.InputElements;
import torn.gui.input.InputValidator;
import torn.omea.framework.errors.OmeaException;

/** The logged-in user's password and account. */
public class UserManager {

	/** Asks for the old password and the new one twice, and changes it. */
	public static void changePassword(Session session) {
		final StandardForm form = new StandardForm();
		form.addStringField("old", Language.getText("users.old-password"), 1);
		form.addStringField("new", CommonsLanguage.getText("password.new"), 1);
		form.addStringField("repetition", CommonsLanguage.getText("password.repetition"), 1);
		InputValidator sameTwice = new InputValidator() {
			public boolean validate(InputElement element) {
				// The fields are compared as text, so two null fields compare equal as "null". A
				// mismatch shows a message and rejects the input.
				if (String.valueOf(form.getField("new")).equals(String.valueOf(form.getField("repetition")))) return true;
				Messages.showErrorMessage(CommonsLanguage.getText("password.wrong-repetition"));
				return false;
			}
		};
		Form input = (Form) InputDialog.getUserInput(MainFrame.getFrame(session), Language.getText("users.change-password"), InputElements.createFormInput(form), sameTwice);
		// A null result ends the method with no change.
		if (input == null) return;
		try {
			// The login is taken from the session's source rather than typed by the user.
			session.changeUserPassword(session.getSource().getDefaultLogin(), (String) input.getField("old"), (String) input.getField("new"));
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}

	/** Shows who is logged in and with which roles. */
	public static void yourAccount(Session session) {
		Messages.showInfoMessage(MainFrame.getFrame(session), Language.getText("sessions.your-account.text",
				session.getSource().getDefaultLogin(), session.getUserName(), Arrays.toString(session.getRoles().toArray())));
	}
}

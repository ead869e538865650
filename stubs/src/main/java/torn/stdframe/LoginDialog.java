/* Small replacement for the maker's torn.stdframe library: a dialog asking for a login and a password. */
package torn.stdframe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class LoginDialog extends JDialog {
	private final JTextField login = new JTextField(16);
	private final JPasswordField password = new JPasswordField(16);
	private final JLabel message = new JLabel(" ");
	private final JButton ok = new JButton("OK");

	/** The listener runs when the user confirms; Cancel and closing dispose the dialog. */
	public LoginDialog(String title, ActionListener onLogin) {
		setTitle(title);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
		fields.add(new JLabel("Login"));
		fields.add(login);
		fields.add(new JLabel("Password"));
		fields.add(password);
		message.setForeground(Color.red);
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> dispose());
		ok.addActionListener(onLogin);
		password.addActionListener(onLogin);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel pane = new JPanel(new BorderLayout(6, 6));
		pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		pane.add(fields, BorderLayout.NORTH);
		pane.add(message, BorderLayout.CENTER);
		pane.add(buttons, BorderLayout.SOUTH);
		setContentPane(pane);
		getRootPane().setDefaultButton(ok);
	}

	public String getLogin() {
		return login.getText();
	}

	public void setLogin(String text) {
		login.setText(text);
	}

	public String getPassword() {
		return new String(password.getPassword());
	}

	public void setPassword(String text) {
		password.setText(text);
	}

	/** Shows a message (an error) under the fields; the fields stay editable unless busy. */
	public void setMessage(String text, boolean busy) {
		message.setText(text != null ? text : " ");
		ok.setEnabled(!busy);
		login.setEnabled(!busy);
		password.setEnabled(!busy);
		pack();
	}
}

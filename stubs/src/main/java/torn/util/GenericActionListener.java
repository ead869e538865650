/* Small replacement for the maker's torn.util library: an action listener calling a target's method without arguments. */
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import torn.dynamic.MethodInvocation;

public class GenericActionListener implements ActionListener {
	private final MethodInvocation invocation;

	public GenericActionListener(Object target, String method) {
		invocation = new MethodInvocation(target, method);
	}

	public void actionPerformed(ActionEvent e) {
		invocation.invoke();
	}
}

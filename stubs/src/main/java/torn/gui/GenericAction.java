/* Small replacement for the maker's torn.gui library: an action running a function without arguments. */
package torn.gui;

import java.awt.event.ActionEvent;

import torn.util.Function;
import torn.util.Property;

public class GenericAction extends ExtendedAction {
	private final Function function;

	public GenericAction(Property property, Function function) {
		super(property);
		this.function = function;
	}

	public GenericAction(String name, Property property, Function function) {
		super(name, property);
		this.function = function;
	}

	public GenericAction(String name, Property property, Property property2, Function function) {
		super(name, property, property2);
		this.function = function;
	}

	public void actionPerformed(ActionEvent e) {
		function.invoke();
	}

	public GenericAction(String name, Property property, Property property2, Property property3, Function function) {
		super(name, property, property2, property3);
		this.function = function;
	}

	public GenericAction(String name, Function function) {
		super(name);
		this.function = function;
	}
}

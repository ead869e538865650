package palio.application.util;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import palio.application.session.OmeaEnvironment;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * The application's actions. The creating, editing and deleting actions of the module screens come with the
 * issue of those screens.
 */
public class ActionBuilder {

	/** An action (text, icon) invoking the function without arguments. */
	public static Action action_generic(String text, String icon, final Function function) {
		return new ExtendedAction(text, new Property(Action.SMALL_ICON, ResourceManager.getIcon(icon)),
				new Property("MenuItemIcon", ResourceManager.getIcon(icon))) {
			public void actionPerformed(ActionEvent e) {
				function.invoke();
			}
		};
	}

	/** An action (text, icon) invoking the function with the selector's selected item, enabled while there is one. */
	public static Action action_generic(String text, String icon, final Selector selector, final Function function) {
		Action action = new ExtendedAction(text, new Property(Action.SMALL_ICON, ResourceManager.getIcon(icon)),
				new Property("MenuItemIcon", ResourceManager.getIcon(icon))) {
			public void actionPerformed(ActionEvent e) {
				Object item = selector.getSelectedItem();
				if (item != null) function.invoke(item);
			}
		};
		enableWhenItemSelected(selector, action);
		return action;
	}

	/** Enables the action while the selector has a selected item. */
	public static void enableWhenItemSelected(final Selector selector, final Action action) {
		action.setEnabled(selector.getSelectedItem() != null);
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				action.setEnabled(next != null);
			}
		});
	}

	/** Loads the set again. */
	public static Action defaultRefreshAction(final ObjectSetModel set) {
		return action_generic(CommonsLanguage.getText("generics.refresh"), "cool/refresh.gif", new Function(0) {
			public Object invoke() {
				set.resetAll();
				return null;
			}
		});
	}

	public static Action action_create(Selector selector, Function create, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment, Factory form, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment, Factory form, OmeaObjectSetup setup, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment, Factory form, OmeaObjectSetup setup, FormSetup formSetup, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_create_frame(Selector selector, Factory frame, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_edit_form(Selector selector, String type, OmeaEnvironment environment, Factory form, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public static Action action_delete_selected(Selector selector, OmeaEnvironment environment, ActionLocale locale) {
		throw new UnsupportedOperationException("[designer-objects]");
	}
}

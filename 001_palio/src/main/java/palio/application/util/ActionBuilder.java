package palio.application.util;

import java.awt.event.ActionEvent;

import java.util.Iterator;

import javax.swing.Action;

import palio.application.gui.StandardFormFrame;
import palio.application.gui.WindowPopupManager;
import palio.application.session.OmeaEnvironment;

import torn.dynamic.Factory;
import torn.gui.ExtendedAction;
import torn.gui.form.Form;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.VetoException;

/**
 * The application's actions, among them the creating, editing and deleting actions of the module screens, which
 * work in the environment's shared local context.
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

	/** Creation: the function (which opens the creating window) is invoked. */
	public static Action action_create(Selector selector, Function create, ActionLocale locale) {
		return action_generic(CommonsLanguage.getText("generics.add"), "cool/plus.gif", create);
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment, Factory form, ActionLocale locale) {
		return action_create_form(selector, type, environment, form, null, null, locale);
	}

	public static Action action_create_form(Selector selector, String type, OmeaEnvironment environment, Factory form, OmeaObjectSetup setup, ActionLocale locale) {
		return action_create_form(selector, type, environment, form, setup, null, locale);
	}

	/**
	 * Creation through a form (of the factory, prepared by formSetup): on OK a new object of the pool type takes the form's
	 * fields, setup completes it, it is committed and selected.
	 */
	public static Action action_create_form(final Selector selector, final String type, final OmeaEnvironment environment, final Factory form,
			final OmeaObjectSetup setup, final FormSetup formSetup, final ActionLocale locale) {
		return action_generic(CommonsLanguage.getText("generics.add"), "cool/plus.gif", new Function(0) {
			public Object invoke() {
				showForm(selector, locale.creation(), (Form) form.createObject(), formSetup, environment, null, setup, type);
				return null;
			}
		});
	}

	/** Creation through the frame that the factory makes. */
	public static Action action_create_frame(Selector selector, Factory frame, ActionLocale locale) {
		final WindowPopupProxy proxy = WindowPopupManager.reuseOneWindow(frame);
		return action_create(selector, new Function(0) {
			public Object invoke() {
				proxy.popupWindow();
				return null;
			}
		}, locale);
	}

	/** Edition of the selected object in a form of the factory; OK commits the form's fields. */
	public static Action action_edit_form(final Selector selector, final String type, final OmeaEnvironment environment, final Factory form,
			final ActionLocale locale) {
		return action_generic(CommonsLanguage.getText("generics.edit"), "cool/edit.gif", selector, new Function(1) {
			public Object invoke(Object item) {
				final OmeaObjectId id = (OmeaObjectId) item;
				showForm(selector, CommonsLanguage.getText("generics.edit"), (Form) form.createObject(), new FormSetup() {
					public void setupForm(Form edited) throws OmeaException {
						DataTransfer.importDataToForm(((OmeaContext) environment.sharedLocalContext()).get(id), edited);
					}
				}, environment, id, null, type);
				return null;
			}
		});
	}

	/** Deletion of the selected objects, once confirmed. */
	public static Action action_delete_selected(final Selector selector, final OmeaEnvironment environment, ActionLocale locale) {
		return action_delete(selector, new Function(1) {
			public Object invoke(Object item) {
				EditableContext context = environment.sharedLocalContext();
				try {
					for (Iterator i = selector.getSelectedItems().iterator(); i.hasNext();) {
						context.getEditable((OmeaObjectId) i.next()).makeTransitory();
					}
					commit(context);
				} catch (OmeaException e) {
					context.rollback();
					Messages.showErrorMessage(e);
				}
				return null;
			}
		}, locale);
	}

	/** Deletion: once confirmed, the function is invoked with the selected item. */
	public static Action action_delete(final Selector selector, final Function delete, ActionLocale locale) {
		return action_generic(CommonsLanguage.getText("generics.delete"), "cool/minus.gif", selector, new Function(1) {
			public Object invoke(Object item) {
				if (Messages.confirm(selector.getPane(), CommonsLanguage.getText("generics.delete-confirm"))) delete.invoke(item);
				return null;
			}
		});
	}

	/** Commits the context; an error of the commit is thrown. */
	public static void commit(EditableContext context) throws OmeaException {
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		context.addEditableContextListener(errors);
		try {
			context.commit();
		} finally {
			context.removeEditableContextListener(errors);
		}
		if (errors.getLastError() != null) throw errors.getLastError();
	}

	/**
	 * A modal frame of the form, filled as it shows: OK writes it into the object (a new one of the pool type when id is
	 * null) and commits.
	 */
	private static void showForm(final Selector selector, String title, final Form form, final FormSetup fill, final OmeaEnvironment environment,
			final OmeaObjectId id, final OmeaObjectSetup setup, final String type) {
		StandardFormFrame frame = new StandardFormFrame(title, 75) {
			protected Form createForm() {
				return form;
			}

			protected boolean canShowFrame() {
				if (!super.canShowFrame()) return false;
				try {
					if (fill != null) fill.setupForm(form);
					return true;
				} catch (OmeaException e) {
					Messages.showErrorMessage(e);
					return false;
				}
			}

			protected boolean performAction() {
				EditableContext context = environment.sharedLocalContext();
				try {
					OmeaObject object = id != null ? context.getEditable(id) : context.newTransitoryObject(Queries.all(environment.pool(type)));
					if (id == null) object.makePermanent();
					DataTransfer.exportDataToObject(object, form);
					if (setup != null) setup.performAction(object);
					commit(context);
					selector.setSelectedItem(object.getId());
					return true;
				} catch (VetoException e) {
					return true;
				} catch (OmeaException e) {
					context.rollback();
					Messages.showErrorMessage(e);
					return false;
				}
			}
		};
		frame.setModal(true);
		frame.setParentFrameFromComponent(selector.getPane());
		frame.setupFrame();
		frame.pack();
		frame.setVisible(true);
	}
}

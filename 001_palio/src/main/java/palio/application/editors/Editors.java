/*
 * Builds the entity editor panes of the module screens. connectSelectorToEditor sends each
 * selection change to startEditing or stopEditing. A module is an opaque Object that carries a
 * title, a form and an optional extra component, and createDefaultEntityEditor casts it back.
 * EntityEditor loads the object with the selected id from the context into the form. A user edit
 * turns Save and Cancel on. Save exports the form into the context's editable object and commits,
 * and rolls back if an OmeaException is thrown.
 */
package palio.application.editors;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataTransfer;
import palio.application.util.Messages;

import torn.gui.form.Form;
import torn.gui.form.FormEvent;
import torn.gui.form.FormListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.Selector;
import torn.util.ResourceManager;

/**
 * The entity editors of the module screens: a titled form (a form editor module) of the selected object, whose
 * Save writes the form into the object in the shared local context and commits, and whose Cancel shows the object again.
 */
public class Editors {

	/** The editor follows the selector's selected object. */
	public static void connectSelectorToEditor(final Editor editor, Selector selector) {
		selector.addObjectSelectionListener(new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				// next goes straight to startEditing, which casts it to OmeaObjectId, so the
				// selector must yield object ids.
				if (next != null) editor.startEditing(next);
				else editor.stopEditing();
			}
		});
		// An item selected before the listener was added would otherwise not show until the
		// selection changed again.
		if (selector.getSelectedItem() != null) editor.startEditing(selector.getSelectedItem());
	}

	public static Editor createDefaultEntityEditor(EditableContext context, Selector selector, Object module) {
		return createDefaultEntityEditor(context, selector, module, new Action[0]);
	}

	public static Editor createDefaultEntityEditor(EditableContext context, Selector selector, Object module, Action[] actions) {
		// module must be an object made by createFormEditorModule, or the cast throws
		// ClassCastException.
		return new EntityEditor(context, (FormEditorModule) module, actions);
	}

	public static Object createFormEditorModule(String title, EditableContext context, Form form) {
		return createFormEditorModule(title, context, form, null);
	}

	public static Object createFormEditorModule(String title, EditableContext context, Form form, JComponent extra) {
		// The module is returned as Object, so callers can only hand it on;
		// createDefaultEntityEditor reads its fields.
		return new FormEditorModule(title, form, extra);
	}

	private static final class FormEditorModule {
		final String title;
		final Form form;
		final JComponent extra;

		FormEditorModule(String title, Form form, JComponent extra) {
			this.title = title;
			this.form = form;
			this.extra = extra;
		}
	}

	private static final class EntityEditor implements Editor, FormListener {
		private final EditableContext context;
		private final Form form;
		private final JPanel pane = new JPanel(new BorderLayout());
		private final Action save, cancel;
		/**
		 * Id of the object shown, or null while nothing is edited; dataChanged and the Cancel
		 * action both depend on it.
		 */
		private OmeaObjectId edited;

		EntityEditor(EditableContext context, FormEditorModule module, Action[] actions) {
			this.context = context;
			this.form = module.form;
			save = new AbstractAction(CommonsLanguage.getText("generics.save"), ResourceManager.getIcon("small/save.gif")) {
				public void actionPerformed(ActionEvent e) {
					save();
				}
			};
			cancel = new AbstractAction(CommonsLanguage.getText("generics.cancel"), ResourceManager.getIcon("small/cancel.gif")) {
				public void actionPerformed(ActionEvent e) {
					// Cancel reloads the object from the context and drops typed changes. It is
					// enabled only after a user change while edited is set, so edited is not null
					// here.
					startEditing(edited);
				}
			};
			// Save and Cancel come first, then the caller's actions; with one extra action the
			// array has 3 slots and the action is copied to index 2.
			Object[] tools = new Object[actions.length + 2];
			tools[0] = save;
			tools[1] = cancel;
			System.arraycopy(actions, 0, tools, 2, actions.length);
			pane.setBorder(BorderFactory.createTitledBorder(module.title));
			pane.add(Swing.toolBar(false, false, tools), BorderLayout.NORTH);
			pane.add(form.getPane(), BorderLayout.CENTER);
			if (module.extra != null) pane.add(module.extra, BorderLayout.SOUTH);
			form.addFormListener(this);
			// Starts with the form empty and disabled and both buttons off until an object is
			// selected.
			stopEditing();
		}

		public void startEditing(Object item) {
			try {
				// edited is assigned only after the lookup succeeds; on failure stopEditing resets
				// it to null and clears the form.
				OmeaObject object = ((OmeaContext) context).get((OmeaObjectId) item);
				edited = (OmeaObjectId) item;
				// Freshly imported data counts as unchanged, so the buttons are switched off after
				// the import, not before.
				DataTransfer.importDataToForm(object, form);
				form.setEnabled(true);
				enableButtons(false);
			} catch (OmeaException e) {
				stopEditing();
				Messages.showErrorMessage(e);
			}
		}

		public void stopEditing() {
			edited = null;
			form.clear();
			form.setEnabled(false);
			enableButtons(false);
		}

		public void cancelEditing() {
			if (edited != null) startEditing(edited);
		}

		public Component getPane() {
			return pane;
		}

		private void save() {
			try {
				// getEditable gives the context's editable object for the id; the form values are
				// written into it and then committed.
				DataTransfer.exportDataToObject(context.getEditable(edited), form);
				ActionBuilder.commit(context);
				enableButtons(false);
			} catch (OmeaException e) {
				// The rollback discards the failed changes from the shared context; the buttons
				// are left enabled so the user can try again.
				context.rollback();
				Messages.showErrorMessage(e);
			}
		}

		/**
		 * Save and Cancel always share one enabled state.
		 */
		private void enableButtons(boolean changed) {
			save.setEnabled(changed);
			cancel.setEnabled(changed);
		}

		public void fieldAdded(FormEvent e) {
		}

		/**
		 * Changes not flagged as user actions, and any change while no object is edited, leave the
		 * buttons unchanged.
		 */
		public void dataChanged(FormEvent e) {
			if (e.isUserAction() && edited != null) enableButtons(true);
		}
	}
}

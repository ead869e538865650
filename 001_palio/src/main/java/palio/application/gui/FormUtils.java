/*
 * Adds fields to a StandardForm together with their validators. Every string and text-area field
 * gets a maxChars check, and a not-null check when notNull is set. A choice field wraps its
 * ListModel in ChoiceModel, a combo-box model that passes on the list's events and keeps its own
 * selection.
 */
package palio.application.gui;

import java.awt.Component;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.gui.form.FieldValidators;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupProxy;
import torn.util.GenericActionListener;

/** Fields of the application's forms with their usual checks. */
public class FormUtils {

	public static void addStringField(StandardForm form, String id, String label, boolean notNull, int maxChars) {
		form.addStringField(id, label);
		checks(form, id, notNull, maxChars);
	}

	public static void addTextAreaField(StandardForm form, String id, String label, boolean notNull, int maxChars) {
		form.addTextAreaField(id, label, 4);
		checks(form, id, notNull, maxChars);
	}

	private static void checks(StandardForm form, String id, boolean notNull, int maxChars) {
		if (notNull) form.addFieldValidator(id, FieldValidators.notNull());
		form.addFieldValidator(id, FieldValidators.maxChars(maxChars));
	}

	/** A choice of the list's items; the chooser (a button opening a selection frame) is not shown here. */
	public static void addChoiceField(StandardForm form, String id, String label, boolean notNull, ListModel items, Component chooser) {
		form.addChoiceField(id, label, new ChoiceModel(items));
		if (notNull) form.addFieldValidator(id, FieldValidators.notNull());
	}

	public static Component createChoiceButton(StandardForm form, String id, WindowPopupProxy proxy) {
		JButton button = new JButton("...");
		button.addActionListener(new GenericActionListener(proxy, "popupWindow"));
		return button;
	}

	private static class ChoiceModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
		private final ListModel items;
		/**
		 * The combo box's selection, kept apart from the list; it is not cleared when items are
		 * removed.
		 */
		private Object selected;

		ChoiceModel(ListModel items) {
			this.items = items;
			// Listening to the list lets its changes reach the combo box through the methods
			// below.
			items.addListDataListener(this);
		}

		public int getSize() {
			return items.getSize();
		}

		public Object getElementAt(int index) {
			return items.getElementAt(index);
		}

		public void setSelectedItem(Object item) {
			selected = item;
			// The -1, -1 indices are Swing's signal that the selection changed rather than an
			// element.
			fireContentsChanged(this, -1, -1);
		}

		public Object getSelectedItem() {
			return selected;
		}

		/**
		 * Each event is passed on with the list's own indices but with this model as its source.
		 */
		public void intervalAdded(ListDataEvent e) {
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}

		public void contentsChanged(ListDataEvent e) {
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}
	}
}

/* Small replacement for the maker's torn.gui library: a form of labelled fields in rows (flags: 1 password, 32 read-only). */
package torn.gui.form;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import torn.gui.NumericField;
import torn.util.NumberRange;
import torn.util.ValidationException;

public class StandardForm implements Form {
	private final JPanel pane = new JPanel(new GridBagLayout());
	private final boolean flow;
	private final LinkedHashMap<Object, Field> fields = new LinkedHashMap<Object, Field>();
	private final ArrayList<FormListener> listeners = new ArrayList<FormListener>();
	private final HashMap<Object, Object> accepted = new HashMap<Object, Object>();
	private int row, column;
	private boolean programChange;
	private Field last;
	private Object defaultField;

	private class Field implements FormField {
		final Object id;
		final JLabel label;
		final JComponent component;
		final DateFormat format;
		final ArrayList<FieldValidator> validators = new ArrayList<FieldValidator>();
		Object value;

		Field(Object id, String label, JComponent component, DateFormat format) {
			this.id = id;
			this.label = label != null ? new JLabel(label) : null;
			this.component = component;
			this.format = format;
		}

		public Object getId() {
			return id;
		}

		public String getLabel() {
			return label != null ? label.getText() : String.valueOf(id);
		}

		public Object getValue() {
			if (component instanceof NumericField) return ((NumericField) component).getValue(false);
			if (component instanceof JCheckBox) return ((JCheckBox) component).isSelected();
			if (component instanceof JComboBox) { // an editable one: what is typed
				JComboBox box = (JComboBox) component;
				return box.isEditable() ? text(String.valueOf(box.getEditor().getItem())) : box.getSelectedItem();
			}
			if (component instanceof JScrollPane) return text(((JTextArea) ((JScrollPane) component).getViewport().getView()).getText());
			if (component instanceof JTextComponent) {
				String text = text(((JTextComponent) component).getText());
				if (format == null || text == null) return text;
				try {
					return new Timestamp(format.parse(text).getTime());
				} catch (ParseException e) {
					return null;
				}
			}
			return value;
		}

		void setValue(Object value) {
			if (component instanceof NumericField) ((NumericField) component).setValue((Number) value);
			else if (component instanceof JCheckBox) ((JCheckBox) component).setSelected(Boolean.TRUE.equals(value));
			else if (component instanceof JComboBox) ((JComboBox) component).setSelectedItem(value);
			else if (component instanceof JScrollPane) ((JTextArea) ((JScrollPane) component).getViewport().getView()).setText(value != null ? value.toString() : "");
			else if (component instanceof JTextComponent)
				((JTextComponent) component).setText(value == null ? "" : format != null ? format.format((Date) value) : value.toString());
			else {
				this.value = value;
				fireDataChanged(id);
			}
		}
	}

	private static String text(String text) {
		return text.length() == 0 ? null : text;
	}

	public StandardForm() {
		this.flow = false;
	}

	public StandardForm(FlowFormLayout layout) {
		this.flow = true;
	}

	// fields

	private void add(final Field field) {
		fields.put(field.id, field);
		last = field;
		if (field.component != null) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = row;
			c.insets = new Insets(2, 4, 2, 4);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = column++;
			if (field.label != null) pane.add(field.label, c);
			c.gridx = column++;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			pane.add(field.component, c);
			if (!flow) nextLine();
			listen(field);
		}
		for (FormListener listener : new ArrayList<FormListener>(listeners))
			listener.fieldAdded(new FormEvent(field.id, false));
	}

	// a change the user makes reaches the listeners as a user action

	private void listen(final Field field) {
		JComponent component = field.component instanceof JScrollPane ? (JComponent) ((JScrollPane) field.component).getViewport().getView() : field.component;
		if (component instanceof JTextComponent)
			((JTextComponent) component).getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					fireDataChanged(field.id);
				}

				public void removeUpdate(DocumentEvent e) {
					fireDataChanged(field.id);
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});
		else if (component instanceof JComboBox)
			((JComboBox) component).addActionListener(e -> fireDataChanged(field.id));
		else if (component instanceof JCheckBox)
			((JCheckBox) component).addActionListener(e -> fireDataChanged(field.id));
	}

	private void fireDataChanged(Object id) {
		FormEvent event = new FormEvent(id, !programChange);
		for (FormListener listener : new ArrayList<FormListener>(listeners))
			listener.dataChanged(event);
	}

	public void addStringField(Object id, String label) {
		addStringField(id, label, 0);
	}

	public void addStringField(Object id, String label, int flags) {
		JTextField field = (flags & 1) != 0 ? new JPasswordField(20) : new JTextField(20);
		field.setEditable((flags & 32) == 0);
		add(new Field(id, label, field, null));
	}

	/** A text field that also offers the items of the list. */
	public void addStringField(Object id, String label, ListModel items, ListCellRenderer renderer, int alignment) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for (int i = 0; i < items.getSize(); i++)
			model.addElement(items.getElementAt(i));
		JComboBox field = new JComboBox(model);
		field.setEditable(true);
		if (renderer != null) field.setRenderer(renderer);
		add(new Field(id, label, field, null));
	}

	public void addTextAreaField(Object id, String label, int rows) {
		addTextAreaField(id, label, rows, 0);
	}

	public void addTextAreaField(Object id, String label, int rows, int flags) {
		JTextArea area = new JTextArea(rows, 20);
		area.setLineWrap(true);
		area.setEditable((flags & 32) == 0);
		add(new Field(id, label, new JScrollPane(area), null));
	}

	public void addNumericField(Object id, String label, Class numberClass, int flags) {
		add(new Field(id, label, new NumericField(numberClass, 8), null));
	}

	public void addNumericField(Object id, String label, Class numberClass, NumberRange range, int flags) {
		addNumericField(id, label, numberClass, flags);
	}

	public void addYesNoField(Object id, String label) {
		add(new Field(id, label, new JCheckBox(), null));
	}

	public void addChoiceField(Object id, String label, ComboBoxModel model) {
		add(new Field(id, label, new JComboBox(model), null));
	}

	public void addTimestampField(Object id, String label, DateFormat format) {
		add(new Field(id, label, new JTextField(16), format));
	}

	public void addInvisibleField(Object id) {
		add(new Field(id, null, null, null));
	}

	public void addBevelSeparator() {
		nextLine();
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(4, 0, 4, 0);
		pane.add(new JSeparator(), c);
	}

	public void nextLine() {
		if (column > 0) {
			row++;
			column = 0;
		}
	}

	public void addFieldValidator(Object id, FieldValidator validator) {
		fields.get(id).validators.add(validator);
	}

	public void setDefaultField(Object id) {
		defaultField = id;
	}

	/** Focuses the default field, or else the first. */
	public void focusDefaultField() {
		Field field = fields.get(defaultField);
		for (Field each : fields.values())
			if (field == null && each.component != null) field = each;
		if (field != null) field.component.requestFocusInWindow();
	}

	public void setRendererForField(Object id, ListCellRenderer renderer) {
		((JComboBox) fields.get(id).component).setRenderer(renderer);
	}

	/** Makes the label of the field added last a link that runs the listener. */
	public void createLabelAsHyperlink(final ActionListener listener) {
		final JLabel label = last.label;
		label.setForeground(Color.blue);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				listener.actionPerformed(null);
			}
		});
	}

	/** The fields' values now are what the form shows when cleared. */
	public void acceptContents() {
		for (Object id : fields.keySet())
			accepted.put(id, getField(id));
	}

	public void validateContents() throws ValidationException {
		for (Field field : fields.values())
			for (FieldValidator validator : field.validators)
				validator.validate(field);
	}

	// Form

	public Object getField(Object id) {
		return fields.get(id).getValue();
	}

	public void setField(Object id, Object value) {
		boolean was = programChange;
		programChange = true;
		try {
			fields.get(id).setValue(value);
		} finally {
			programChange = was;
		}
	}

	public void setFieldAsUser(Object id, Object value) {
		fields.get(id).setValue(value);
	}

	public Collection getFields() {
		return new ArrayList(fields.keySet());
	}

	public JComponent getPane() {
		return pane;
	}

	public void setEnabled(boolean enabled) {
		for (Field field : fields.values())
			if (field.component != null) field.component.setEnabled(enabled);
	}

	public void addFormListener(FormListener listener) {
		listeners.add(listener);
	}

	public void clear() {
		for (Object id : fields.keySet())
			setField(id, accepted.get(id));
		programChange = true;
		try {
			fireDataChanged(FormEvent.ALL_FIELDS);
		} finally {
			programChange = false;
		}
	}

	/** A date field (read as a Timestamp) in the format. */
	public void addSimpleDateField(Object id, String label, DateFormat format, int columns) {
		add(new Field(id, label, new JTextField(columns), format));
	}

	public void setFieldToolTipText(Object id, String text) {
		fields.get(id).component.setToolTipText(text);
	}

	public void setFieldEditable(Object id, boolean editable) {
		fields.get(id).component.setEnabled(editable);
	}

	public void importData(java.util.Map data) {
		for (Object id : fields.keySet())
			if (data.containsKey(id)) setField(id, data.get(id));
	}
}

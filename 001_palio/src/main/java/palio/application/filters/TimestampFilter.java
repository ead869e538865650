/*
 * Builds a date-range condition on the pool's slot from two text fields. Enter in either field
 * fires the change event. getQuery parses both fields at call time with the given format, or with
 * the short timestamp format when format is null. Each bound is optional.
 */
package palio.application.filters;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import palio.application.util.DataFormats;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Queries;

/** The objects of the pool whose date slot is within the dates typed (from, to; Enter applies them), in the format. */
public class TimestampFilter extends Filter {
	private final Attribute date;
	private final DateFormat format;
	private final JTextField from = new JTextField(12);
	private final JTextField to = new JTextField(12);
	private final JPanel pane = new JPanel();

	public TimestampFilter(OmeaPool pool, String slot, DateFormat format, String title) {
		super(title);
		this.date = OmeaFunctions.attribute(pool, slot);
		this.format = format != null ? format : DataFormats.shortTimestampFormat;
		from.addActionListener(e -> fireChanged());
		to.addActionListener(e -> fireChanged());
		pane.add(new JLabel("\u2265"));
		pane.add(from);
		pane.add(new JLabel("\u2264"));
		pane.add(to);
	}

	public JComponent getPane() {
		return pane;
	}

	/**
	 * Blank text and text the format cannot parse both give null. A mistyped bound therefore drops
	 * that side of the range without raising an error.
	 */
	private Date parse(JTextField field) {
		try {
			return field.getText().trim().length() == 0 ? null : format.parse(field.getText().trim());
		} catch (ParseException e) {
			return null;
		}
	}

	public Query getQuery() {
		Date start = parse(from), end = parse(to);
		Query after = start != null ? new AfterDate(date, OmeaFunctions.fixed(start), true) : null;
		Query before = end != null ? new BeforeDate(date, OmeaFunctions.fixed(end), true) : null;
		// If both bounds are null the result is null, meaning no condition. If only one is set,
		// that query is returned alone: "from" set and "to" blank returns just the AfterDate
		// query.
		return after == null ? before : before == null ? after : Queries.and(after, before);
	}

	/**
	 * The fields are emptied without firing a change event.
	 */
	public void clear() {
		from.setText("");
		to.setText("");
	}
}

package palio.application.filters;

import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.gui.Swing;

import torn.omea.framework.core.Query;
import torn.omea.framework.queries.Queries;

/**
 * Filters that the user turns on with the check boxes of the left pane; the pane of each filter turned on shows beside them.
 * The query is the conjunction of the queries of the filters turned on; a change of them reaches the change listeners.
 */
public class FilterPane {
	private final Filter[] filters;
	private final JCheckBox[] boxes;
	private final JComponent[] panes;
	private final JPanel leftPane = new JPanel();
	private final JPanel filterPanes = new JPanel();
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	public FilterPane(Filter[] filters) {
		this.filters = filters;
		boxes = new JCheckBox[filters.length];
		panes = new JComponent[filters.length];
		leftPane.setLayout(new BoxLayout(leftPane, BoxLayout.Y_AXIS));
		filterPanes.setLayout(new BoxLayout(filterPanes, BoxLayout.X_AXIS));
		ChangeListener change = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() instanceof Filter && !boxes[indexOf((Filter) e.getSource())].isSelected()) return;
				showActive();
				flush();
			}
		};
		for (int i = 0; i < filters.length; i++) {
			boxes[i] = new JCheckBox(filters[i].getTitle());
			boxes[i].addActionListener(e -> change.stateChanged(new ChangeEvent(this)));
			leftPane.add(boxes[i]);
			panes[i] = filters[i].getPane();
			panes[i].setBorder(new TitledBorder(filters[i].getTitle()));
			filterPanes.add(panes[i]);
			filters[i].addChangeListener(change);
		}
		showActive();
	}

	private int indexOf(Filter filter) {
		int i = 0;
		while (filters[i] != filter) i++;
		return i;
	}

	private void showActive() {
		for (int i = 0; i < filters.length; i++)
			panes[i].setVisible(boxes[i].isSelected());
		filterPanes.revalidate();
		filterPanes.repaint();
	}

	/** Turns every filter off and clears it. */
	public void clear() {
		for (int i = 0; i < filters.length; i++) {
			boxes[i].setSelected(false);
			filters[i].clear();
		}
		showActive();
	}

	public void setActiveFilter(Filter filter) {
		boxes[indexOf(filter)].setSelected(true);
		showActive();
	}

	/** Tells the change listeners the current query. */
	public void flush() {
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners))
			listener.stateChanged(new ChangeEvent(this));
	}

	public JComponent getLeftPane() {
		return leftPane;
	}

	/** The conjunction of the queries of the filters turned on, null when none sets a condition. */
	public Query getQuery() {
		Query query = null;
		for (int i = 0; i < filters.length; i++) {
			Query condition = boxes[i].isSelected() ? filters[i].getQuery() : null;
			if (condition != null) query = query == null ? condition : Queries.and(query, condition);
		}
		return query;
	}

	/** The listener learns the current query at once, and then each change. */
	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
		listener.stateChanged(new ChangeEvent(this));
	}

	public JComponent getPane() {
		return Swing.borderHorizontal(4, leftPane, filterPanes, null);
	}
}

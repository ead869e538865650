/*
 * Turns a selector's multi-selection into a reference condition. Each selection change in the
 * selector fires the filter's change event. getQuery builds a refAccessOneOf query over the pool's
 * slot from the items selected at the time of the call. The selector's own pane is the filter's
 * pane, with its border retitled to onlyTitle.
 */
package palio.application.filters;

import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.border.TitledBorder;

import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.omea.gui.selectors.SelectionListener;
import torn.omea.gui.selectors.Selector;

/** The objects of the pool whose reference slot points to one of the objects selected in the selector. */
public class ReferenceFilter extends Filter {
	private final OmeaPool pool;
	private final String slot;
	private final Selector selector;

	public ReferenceFilter(OmeaPool pool, String slot, String title, String onlyTitle, Selector selector) {
		super(title);
		this.pool = pool;
		this.slot = slot;
		this.selector = selector;
		selector.getPane().setBorder(new TitledBorder(onlyTitle));
		selector.addSelectionListener(new SelectionListener() {
			public void selectionChanged() {
				fireChanged();
			}

			public void someSelectionAdded(Collection items) {
				fireChanged();
			}

			public void someSelectionRemoved(Collection items) {
				fireChanged();
			}
		});
	}

	public JComponent getPane() {
		return selector.getPane();
	}

	public Query getQuery() {
		Collection selected = selector.getSelectedItems();
		// An empty selection gives null, so the filter adds no condition. With two objects
		// selected, the query matches objects whose reference is either of them.
		return selected.isEmpty() ? null : Queries.refAccessOneOf(OmeaFunctions.reference(pool, slot), selected);
	}

	public void clear() {
		selector.setSelectedItems(Collections.EMPTY_LIST);
	}
}

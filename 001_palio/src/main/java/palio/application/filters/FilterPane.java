package palio.application.filters;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import torn.omea.framework.core.Query;

public class FilterPane {

	public FilterPane(Filter[] filters) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void clear() {
	}

	public void setActiveFilter(Filter filter) {
	}

	public void flush() {
	}

	public JComponent getLeftPane() {
		return null;
	}

	public Query getQuery() {
		return null;
	}

	public void addChangeListener(ChangeListener listener) {
	}

	public JComponent getPane() {
		return null;
	}
}

package palio.application.filters;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import torn.omea.framework.core.Query;

public class FilterPane {

	public FilterPane(Filter[] filters) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void clear() {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void setActiveFilter(Filter filter) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void flush() {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public JComponent getLeftPane() {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public Query getQuery() {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void addChangeListener(ChangeListener listener) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public JComponent getPane() {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

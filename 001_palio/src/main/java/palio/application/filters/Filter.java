package palio.application.filters;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.omea.framework.core.Query;

/** A condition of a filter pane: its title, the pane that edits it, and its query (null while it sets no condition). */
public abstract class Filter {
	private final String title;
	private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

	protected Filter(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public abstract JComponent getPane();

	public abstract Query getQuery();

	/** Sets no condition any more. */
	public abstract void clear();

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/** Tells the listeners that the user changed the condition. */
	protected void fireChanged() {
		for (ChangeListener listener : new ArrayList<ChangeListener>(listeners))
			listener.stateChanged(new ChangeEvent(this));
	}
}

/*
 * A filter whose pane is a label naming the chosen object, and whose query selects the rows of the
 * designer history pool with objectPool equal to the object's pool id and objectID equal to its
 * key text. setObject sets both the label and what getQuery builds. With no object, the label is
 * empty and getQuery returns null. clear goes through setObject(null).
 */
package solvitix.modules.projects;

import javax.swing.JComponent;
import javax.swing.JLabel;

import solvitix.project.PalioEnvironment;

import palio.application.filters.Filter;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;

/** The designer history of one object: its pool and its key ("left:right" for a pair), as DS_HISTORY keeps them. */
public class ObjectHistoryFilter extends Filter {
	private final PalioEnvironment environment;
	private final JLabel label = new JLabel();
	/**
	 * Null means no object is chosen, which makes getQuery return null.
	 */
	private OmeaObjectId object;

	public ObjectHistoryFilter(PalioEnvironment environment, String title) {
		super(title);
		this.environment = environment;
	}

	public void setObject(OmeaObjectId id) {
		object = id;
		label.setText(id != null ? id.getPool().getId() + " " + key(id) : "");
	}

	/**
	 * Pair ids are keyed recursively: a pair of simple keys 12 and 7 gives "12:7", and nested
	 * pairs nest the same way. Any other id is cast to SimplePool.Id.
	 */
	private static String key(OmeaObjectId id) {
		if (id instanceof PairPool.Id) return key(((PairPool.Id) id).getLeft()) + ':' + key(((PairPool.Id) id).getRight());
		return String.valueOf(((SimplePool.Id) id).getKey());
	}

	public JComponent getPane() {
		return label;
	}

	public Query getQuery() {
		if (object == null) return null;
		// The history pool is looked up on each call rather than kept in a field.
		SimplePool history = (SimplePool) environment.pool(DesignerHistory.TYPE);
		return Queries.and(Queries.isEqual(OmeaFunctions.attribute(history, "objectPool"), OmeaFunctions.fixed(object.getPool().getId())),
				Queries.isEqual(OmeaFunctions.attribute(history, "objectID"), OmeaFunctions.fixed(key(object))));
	}

	public void clear() {
		setObject(null);
	}
}

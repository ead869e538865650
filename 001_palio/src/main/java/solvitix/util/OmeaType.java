package solvitix.util;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.Spaces;

/** A kind of objects of a context's pool: its space and its texts (keys <type>.<key>). */
public abstract class OmeaType {

	public abstract String type();

	public abstract OmeaContext context();

	public abstract OmeaPool pool();

	public ObjectSpace space() {
		return Spaces.omeaPool(pool());
	}

	public String lang(String key) {
		return Language.getText(type() + '.' + key);
	}
}

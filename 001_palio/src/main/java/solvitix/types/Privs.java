/*
 * The "privs" palio type. Its display model is built on the first getContent call and reused
 * afterwards. It shows the key icon for every privilege, the name as title and the description as
 * hint, and has no info entry.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ObjectContentModel;

/** The privileges of the palio context. */
public class Privs extends PalioType {
	public Privs(PalioEnvironment environment) {
		super((Session) environment.getSession());
	}

	public String type() {
		return "privs";
	}

	/**
	 * Null until the first getContent call builds the model.
	 */
	private ObjectContentModel<OmeaObjectId> content = null;

	public ObjectContentModel<OmeaObjectId> getContent() {
		if (content == null) {
			DefaultContentModel<OmeaObjectId> model = new DefaultContentModel<OmeaObjectId>(space());
			OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
			// The same key icon that Pages uses for protected pages.
			model.add("icon", PalioEnvironment.icon_key);
			model.add("title", builder.attribute("name"));
			model.add("hint", builder.attribute("description"));
			content = model;
		}
		return content;
	}
}

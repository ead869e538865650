/*
 * The "roles" palio type. Its display model is built on the first getContent call and reused
 * afterwards. It holds a fixed roles icon, the name as title, the displayName as info and the
 * description as hint. Among these types, it is the only one that fills title, info and hint.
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
import torn.util.ResourceManager;

/** The roles of the palio context. */
public class Roles extends PalioType {
	public Roles(PalioEnvironment environment) {
		super((Session) environment.getSession());
	}

	public String type() {
		return "roles";
	}

	/**
	 * Null until the first getContent call builds the model.
	 */
	private ObjectContentModel<OmeaObjectId> content = null;

	public ObjectContentModel<OmeaObjectId> getContent() {
		if (content == null) {
			DefaultContentModel<OmeaObjectId> model = new DefaultContentModel<OmeaObjectId>(space());
			OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
			model.add("icon", Functions.fixed(ResourceManager.getIcon("cool/roles.gif")));
			model.add("title", builder.attribute("name"));
			// The info line shows displayName, while the title shows the name.
			model.add("info", builder.attribute("displayName"));
			model.add("hint", builder.attribute("description"));
			content = model;
		}
		return content;
	}
}

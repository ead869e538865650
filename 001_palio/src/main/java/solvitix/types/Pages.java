/*
 * The "pages" palio type. Its display model is built on the first getContent call and reused
 * afterwards. The icon is chosen per page from its protected attribute, with the code as title and
 * the name as info.
 */
package solvitix.types;

import solvitix.project.PalioEnvironment;
import solvitix.project.Session;
import solvitix.util.PalioType;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter2;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.util.ResourceManager;

/** The pages of the palio context: a key for a protected page. */
public class Pages extends PalioType {
	public Pages(PalioEnvironment environment) {
		super((Session) environment.getSession());
	}

	public String type() {
		return "pages";
	}

	/**
	 * Null until the first getContent call builds the model.
	 */
	private ObjectContentModel<OmeaObjectId> content = null;

	public ObjectContentModel<OmeaObjectId> getContent() {
		if (content == null) {
			DefaultContentModel<OmeaObjectId> model = new DefaultContentModel<OmeaObjectId>(space());
			OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
			// Chooses between the key icon and the page icon according to the page's protected
			// attribute, so the icon can differ from row to row.
			model.add("icon", new ChoiceFunction((ObjectFunctionModel) builder.attribute("protected"), PalioEnvironment.icon_key,
				Functions.fixed(ResourceManager.getIcon("cool/page.gif"))));
			model.add("title", builder.attribute("code"));
			model.add("info", builder.attribute("name"));
			content = model;
		}
		return content;
	}
}

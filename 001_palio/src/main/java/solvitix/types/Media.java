/*
 * The "media" palio type. Its display model is built on the first getContent call and the same
 * instance is returned afterwards. The model holds a fixed picture icon for every item, the code
 * attribute as title and the name attribute as info. The converter binds the attribute functions
 * to this type's space and context.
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

/** The media of the palio context: a picture, their code and name. */
public class Media extends PalioType {
	public Media(PalioEnvironment environment) {
		super((Session) environment.getSession());
	}

	public String type() {
		return "media";
	}

	/**
	 * Null until the first getContent call builds the model.
	 */
	private ObjectContentModel<OmeaObjectId> content = null;

	public ObjectContentModel<OmeaObjectId> getContent() {
		if (content == null) {
			DefaultContentModel<OmeaObjectId> model = new DefaultContentModel<OmeaObjectId>(space());
			OmeaToObjectFunctionConverter2 builder = Functions.converter(space(), context());
			// The same icon is used for every media item.
			model.add("icon", Functions.fixed(ResourceManager.getIcon("cool/picture.gif")));
			model.add("title", builder.attribute("code"));
			model.add("info", builder.attribute("name"));
			content = model;
		}
		return content;
	}
}

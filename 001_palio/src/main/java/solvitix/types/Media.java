package solvitix.types;

import solvitix.project.PalioEnvironment;

import torn.omea.gui.models.ObjectContentModel;

/** The media of the palio context (the issue of their module brings them). */
public class Media {

	public Media(PalioEnvironment environment) {
		throw new UnsupportedOperationException("[designer-objects]");
	}

	public ObjectContentModel getContent() {
		throw new UnsupportedOperationException("[designer-objects]");
	}
}

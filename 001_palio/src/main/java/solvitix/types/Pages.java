package solvitix.types;

import solvitix.project.PalioEnvironment;

import torn.omea.gui.models.ObjectContentModel;

/** The pages of the palio context (the issue of their module brings them). */
public class Pages {

	public Pages(PalioEnvironment environment) {
		throw new UnsupportedOperationException("[designer-modules]");
	}

	public ObjectContentModel getContent() {
		throw new UnsupportedOperationException("[designer-modules]");
	}
}

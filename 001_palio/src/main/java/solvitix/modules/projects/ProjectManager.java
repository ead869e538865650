package solvitix.modules.projects;

import java.awt.Container;

import solvitix.main.Module;
import solvitix.project.Session;

import torn.omea.framework.core.OmeaObjectId;

/** The project module (patches, history, versions); its issue brings it. */
public class ProjectManager extends Module {

	public ProjectManager(Session session) {
		super(session, "PROJECT_MANAGER", "");
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public Container createContentPane() {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void showElementHistory(OmeaObjectId id) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

package solvitix.modules.projects;

import solvitix.project.PalioEnvironment;

import palio.application.filters.Filter;

import torn.omea.framework.core.OmeaObjectId;

/** The designer history's filter of one object (the history screen's issue brings it). */
public class ObjectHistoryFilter implements Filter {

	public ObjectHistoryFilter(PalioEnvironment environment, String label) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	public void setObject(OmeaObjectId id) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

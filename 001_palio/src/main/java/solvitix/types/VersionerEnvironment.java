package solvitix.types;

import solvitix.project.Session;

import palio.application.session.OmeaEnvironment;
import palio.services.portal.agents.VersionerMetaData;

/** The objects of a versioner service (versions and their files) of a session; read-only for the source one (the versions' issue uses it). */
public class VersionerEnvironment extends OmeaEnvironment {

	public VersionerEnvironment(String service, Session session, boolean readonly) {
		super(VersionerMetaData.getInstance(), service, session);
	}
}

package solvitix.types;

import solvitix.project.Session;

import palio.application.session.OmeaEnvironment;
import palio.services.portal.agents.VersionerMetaData;

/** The objects of a versioner service (versions and their files) of a session; read-only for the source one. */
public class VersionerEnvironment extends OmeaEnvironment {
	private final boolean readonly;
	private Versions versions;
	private VersionFiles files;

	public VersionerEnvironment(String service, Session session, boolean readonly) {
		super(VersionerMetaData.getInstance(), service, session);
		this.readonly = readonly;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public Versions versions() {
		if (versions == null) versions = new Versions(this);
		return versions;
	}

	public VersionFiles files() {
		if (files == null) files = new VersionFiles(this);
		return files;
	}
}

package palio.services.portal.agents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.logging.Level;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerHistory;
import palio.services.designer.DesignerServices;
import palio.services.portal.PortalExportProcess;
import palio.services.portal.PortalImportProcess;
import palio.util.FileStorage;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceClient;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

/**
 * palio.versioner-files: the files of the instance's versions (DS_VERSION_FILES.CONTENT, a portal export).
 * <p/>
 * {"palio.versioner-files.create", version, diffVersion}: exports the whole palio database, or with a diffVersion what
 * DS_HISTORY shows changed since that version was created, as a file of the version; {"palio.versioner-files.drop", file};
 * {"palio.versioner-files.execute", file, options} and {"palio.versioner-files.source-execute", file, options} apply a file
 * of this instance or of its versioner source to this instance (PortalImportProcess's options); {"DOWNLOAD", file} and
 * {"DOWNLOAD_SOURCE", file} answer the length and stream the file.
 * <p/>
 * A creation or an execution answers CONFIRMATION at once and runs in the background; at its end the caller gets a
 * notification of palio.versioner-files (creation: the file id) or palio.portal-files (execution), a Throwable on failure.
 */
public class VersionFilesServiceAgent implements ServiceAgent {
	private final Instance instance;
	private final Server server;

	public VersionFilesServiceAgent(Instance instance, Server server) {
		this.instance = instance;
		this.server = server;
	}

	public void removeNotificationListener(User user) {
	}

	public void addNotificationListener(User user) {
	}

	public void handleCall(Object request, Call call) throws OmeaException {
		final Object[] arguments = (Object[]) request;
		String operation = (String) arguments[0];
		final Long file = (Long) arguments[1];
		try {
			if (operation.equals("DOWNLOAD") || operation.equals("DOWNLOAD_SOURCE")) {
				byte[] data = operation.equals("DOWNLOAD") ? getFile(file) : getSourceFile(file);
				call.say(data.length);
				DownloadFileProtocole.sendFile(new ByteArrayInputStream(data), call);
				return;
			}
			if (operation.equals("palio.versioner-files.create")) {
				startStep("palio.versioner-files", call.getAuthorizedUser(), "Creating file of version " + file, new Step() {
					public Object perform() throws Exception {
						return createFile(file, (Long) arguments[2]);
					}
				});
			} else if (operation.equals("palio.versioner-files.drop")) {
				connector().write("delete from DS_VERSION_FILES where ID = ?", new Object[]{file});
				DesignerServices.getVersionerServer(instance).createExternalTransactionNotice(null, null,
						Collections.singleton(files().getObjectId(file))).confirmNoticeDelivered();
			} else if (operation.equals("palio.versioner-files.execute") || operation.equals("palio.versioner-files.source-execute")) {
				final boolean source = operation.endsWith("source-execute");
				startStep("palio.portal-files", call.getAuthorizedUser(), "Executing version file " + file, new Step() {
					public Object perform() throws Exception {
						PortalImportProcess.doImport(DesignerServices.getPalioDesignerServer(instance), source ? getSourceFile(file) : getFile(file),
								Arrays.asList((String[]) arguments[2]));
						return file;
					}
				});
			} else {
				throw new PalioException("Unknown operation type: " + operation);
			}
			call.say(CallParts.CONFIRMATION);
		} catch (Exception e) {
			call.say(PalioException.putException(e));
		}
	}

	private interface Step {
		Object perform() throws Exception;
	}

	/** Runs the step in the background; its result, or what it threw, goes to the caller as a notification of the service. */
	private void startStep(final String service, final User caller, final String name, final Step step) {
		Threads.startAsynchronous("jPALIO - " + instance.getName() + " - solviTix - " + name, false, new Runnable() {
			public void run() {
				Object result;
				try {
					result = step.perform();
				} catch (Throwable e) {
					Logger.getDesignerLogger().log(Level.SEVERE, name + " failed", e);
					result = e;
				}
				try {
					server.sendToUser(service, caller, result);
				} catch (OmeaException e) {
					Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send the end of " + name + " to user " + caller, e);
				}
			}
		});
	}

	private SQLConnector connector() {
		return (SQLConnector) instance.getPalioConnector();
	}

	private static SimplePool files() {
		return (SimplePool) VersionerMetaData.getInstance().getPool("files");
	}

	private Long createFile(Long version, Long diffVersion) throws Exception {
		Object[] since = diffVersion != null ? connector().readLine("select CREATE_DATE from DS_VERSIONS where ID = ?", new Object[]{diffVersion}) : null;
		File target = PortalExportProcess.doExport(DesignerServices.getPalioDesignerServer(instance), instance.getName(),
				since != null ? DesignerHistory.getModifiedElements(instance, (Date) since[0]) : null);
		byte[] data;
		try {
			InputStream stream = new FileInputStream(target);
			try {
				data = FileStorage.readBytes(stream);
			} finally {
				stream.close();
			}
		} finally {
			target.delete();
		}
		Long id = connector().getSequence("DS_VERSION_FILES_S");
		connector().write("insert into DS_VERSION_FILES (ID, VERSION_ID, DIFF_VERSION_ID, CREATE_DATE, CONTENT) values (?, ?, ?, ?, ?)",
				new Object[]{id, version, diffVersion, new Timestamp(System.currentTimeMillis()), data});
		DesignerServices.getVersionerServer(instance).createExternalTransactionNotice(Collections.singleton(files().getObjectId(id)),
				null, null).confirmNoticeDelivered();
		return id;
	}

	private byte[] getFile(Long file) throws PalioException {
		Object[] row = connector().readLine("select CONTENT from DS_VERSION_FILES where ID = ?", new Object[]{file});
		if (row == null) throw new PalioException("There is no version file with id = " + file);
		return (byte[]) row[0];
	}

	/** The file from the versioner source's server: its palio.versioner-files DOWNLOAD. */
	private byte[] getSourceFile(Long file) throws Exception {
		ConnectableContext source = (ConnectableContext) instance.getVersionerSource();
		if (!source.isConnected()) throw new PalioException("Instance " + instance.getName() + " has no versioner source");
		Client client = ((OmeaServiceClient) source.getMaster()).getClient();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		DownloadFileProtocole.download(client, "palio.versioner-files", new Object[]{"DOWNLOAD", file}, data);
		return data.toByteArray();
	}
}

/*
 * Handles designer requests that manage patches stored as DS_PATCHES rows, where a null END_DATE
 * marks a patch as open. handleCall dispatches on the operation name, runs the matching private
 * method and answers through the Call with a confirmation, a value or the PalioException raised.
 * Opening, reopening and closing check the patch and its parent or children before writing.
 * Closing runs the export and the END_DATE update on a background thread, so the caller is
 * confirmed before the patch is actually closed. GET and SET read or write the current patch id
 * kept in DS_USERS for the logged-in designer user.
 */
package palio.services.designer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.util.Collections;
import java.util.LinkedList;
import java.util.logging.Level;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.SQLConnectable;
import palio.connectors.SQLConnector;
import palio.services.DesignerHistory;
import palio.services.portal.FilteredExportDelegate;
import palio.services.portal.PortalExportProcess;
import palio.services.users.DesignerUser;
import palio.util.FileStorage;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.DownloadFileProtocole;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.Threads;

/**
 * Obsługuje żądania oznaczania poprawek, a także żądania pobrania popawki.
 * <p/>
 * Obsługiwane żądania:
 * <p/>
 * Otwieranie poprawki (OPEN), argumenty: ID poprawki rodzica (Long), nazwa poprawki
 * (String), opis poprawki (String)
 * <p/>
 * Zamykanie poprawki (CLOSE), argumenty: ID poprawki (Long)
 * <p/>
 * Ponowne otwieranie poprawki (REOPEN), argumenty: ID poprawki (Long)
 * <p/>
 * Pobieranie poprawki (DOWNLOAD), argumenty: ID poprawki (Long)
 * <p/>
 * Pobieranie identyfikatora aktulanie zapisywanej poprawki (GET): bez parametrów
 * <p/>
 * Przełączanie aktualanie zapisywanej poprawki (SET): argumenty: ID poprawki
 * (Long)
 */
public class PatchesServiceAgent implements ServiceAgent {
	/**
	 * Source of the SQL connector for every query; its name also labels the closing thread.
	 */
	private final Instance instance;

	public PatchesServiceAgent(Instance instance) {
		this.instance = instance;
	}

	/**
	 * The add and remove listener methods have empty bodies, so no listener is kept.
	 */
	public void removeNotificationListener(User user) {
	}

	public void addNotificationListener(User user) {
	}

	/**
	 * The request is an Object[] whose element 0 is the operation name and whose later elements
	 * are its arguments, e.g. {"CLOSE", 5L}. A PalioException is sent back through call.say
	 * instead of being thrown.
	 */
	public void handleCall(Object request, Call call) throws OmeaException {
		String operationType = (String) ((Object[]) request)[0];
		if (operationType.equals("OPEN")) {
			// A null parentId opens a top-level patch.
			final Long parentId = (Long) ((Object[]) request)[1];
			final String name = (String) ((Object[]) request)[2];
			final String description = (String) ((Object[]) request)[3];
			try {
				openPatch(parentId, name, description);
				call.say(CallParts.CONFIRMATION);
			} catch (PalioException e) {
				call.say(e);
			}
		} else if (operationType.equals("CLOSE")) {
			final Long id = (Long) ((Object[]) request)[1];
			try {
				closePatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch (PalioException e) {
				call.say(e);
			}
		} else if (operationType.equals("REOPEN")) {
			final Long id = (Long) ((Object[]) request)[1];
			try {
				reopenPatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch (PalioException e) {
				call.say(e);
			}
		} else if (operationType.equals("GET")) {
			try {
				// Replies with the stored id, which is null when the DS_USERS column is null.
				call.say(getCurrentPatch());
			} catch (PalioException e) {
				call.say(e);
			}
		} else if (operationType.equals("SET")) {
			final Long id = (Long) ((Object[]) request)[1];
			try {
				switchToAnotherPatch(id);
				call.say(CallParts.CONFIRMATION);
			} catch (PalioException e) {
				call.say(e);
			}
		} else if (operationType.equals("DOWNLOAD")) {
			// sendPatch writes its own reply, including errors, so no confirmation follows.
			sendPatch(call, (Long) ((Object[]) request)[1]);
		} else {
			// An unknown operation is answered with an exception rather than thrown.
			call.say(new PalioException("Unknown operation type: " + operationType));
		}
	}

	/**
	 * Only a patch with END_DATE set can be downloaded. closePatch writes CONTENT in the same
	 * transaction that sets END_DATE. The reply is the byte count followed by the content sent by
	 * DownloadFileProtocole.
	 */
	private void sendPatch(Call call, Long patchId) throws OmeaIOException {
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row;
		try {
			row = connector.readLine("select CONTENT, END_DATE from DS_PATCHES where ID = " + patchId);
			if (row == null)
				throw new PalioException("There is no patch with id = " + patchId);
			else if (row[1] == null)
				throw new PalioException("This patch is not completed (id = " + patchId + ')');
		} catch (PalioException e) {
			call.say(e);
			// Returning here keeps the length and body from following an error reply.
			return;
		}
		InputStream source = new ByteArrayInputStream((byte[]) row[0]);
		call.say(((byte[]) row[0]).length);
		DownloadFileProtocole.sendFile(source, call);
	}

	/**
	 * Only a DesignerUser has a DS_USERS row, so any other caller is refused.
	 */
	private Long getCurrentPatch() throws PalioException {
		User user = ServerUtils.getUser();
		if (user instanceof DesignerUser) {
			SQLConnector connector = (SQLConnector) instance.getPalioConnector();
			Object[] row = connector.readLine("select current_patch_id from DS_USERS where id = "
					+ ((DesignerUser) user).getId());
			if (row == null)
				throw new PalioException("Critical: Not found DS_USERS row for logged designer user");
			else
				return (Long) row[0];
		} else {
			throw new PalioException("Operation not associated with logged designer user");
		}
	}

	private void switchToAnotherPatch(Long patchId) throws PalioException {
		User user = ServerUtils.getUser();
		if (user instanceof DesignerUser) {
			SQLConnector connector = (SQLConnector) instance.getPalioConnector();
			connector.write(
					"update DS_USERS set current_patch_id = ? where id = ?",
					new Object[] {
							patchId, ((DesignerUser) user).getId()
					});
		} else {
			throw new PalioException("Operation not associated with logged designer user");
		}
	}

	/**
	 * A parent, when given, must exist and still be open. The new row takes its id from the
	 * DS_PATCHES_S sequence, today's start_date and a null end_date, so it starts open.
	 */
	private void openPatch(Long parentId, String name, String description) throws PalioException {
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		if (parentId != null) {
			final Object[] row = connector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);
			if (row == null)
				throw new PalioException("There is no parent patch with id = " + parentId);
			else if (row[0] != null)
				throw new PalioException("Cannot add subpatch to the close one (id = " + parentId + ')');
		}
		final Long id = connector.getSequence("DS_PATCHES_S");
		connector
				.write(
						"insert into DS_PATCHES(id, parent_id, start_date, end_date, name, description) values (?, ?, ?, null, ?, ?)",
						new Object[] {
								id, parentId, new java.sql.Date(System.currentTimeMillis()), name, description
						});
		// The new patch's object id goes in the first collection of the notice. reopenPatch and
		// closePatch pass theirs in the second.
		DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(
				Collections.singleton(PalioMetaData.patches().getObjectId(id)), null, null).confirmNoticeDelivered();
	}

	/**
	 * The patch must be closed and any parent must be open, so an open patch never sits under a
	 * closed one. closePatch keeps the same rule from the other side by refusing a parent with
	 * open children.
	 */
	private void reopenPatch(Long id) throws PalioException {
		SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row = connector.readLine("select END_DATE, PARENT_ID from DS_PATCHES where ID = " + id);
		if (row == null)
			throw new PalioException("There is no patch with id = " + id);
		else if (row[0] == null)
			throw new PalioException("Patch is already open (id = " + id + ')');
		else {
			Long parentId = (Long) row[1];
			if (parentId != null) {
				row = connector.readLine("select END_DATE from DS_PATCHES where id = " + parentId);
				if (row == null)
					throw new PalioException("There is no parent patch with id = " + parentId);
				else if (row[0] != null)
					throw new PalioException("Cannot reopen patch, beacause parent patch is closed (id = " + parentId + ')');
			}
		}
		// Only END_DATE is cleared; CONTENT stored by the earlier close remains in the row.
		connector.write("update DS_PATCHES set END_DATE = null where ID = ?", new Object[] {
			id
		});
		DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null,
				Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
	}

	private void closePatch(final Long id) throws PalioException {
		final SQLConnector connector = (SQLConnector) instance.getPalioConnector();
		Object[] row = connector.readLine("select END_DATE from DS_PATCHES where ID = " + id);
		if (row == null)
			throw new PalioException("There is no patch with id = " + id);
		else if (row[0] != null)
			throw new PalioException("Patch is already closed (id = " + id + ')');
		else {
			// Every direct child must already be closed. For example, a child row (7, null) stops
			// the close with an error naming 7.
			LinkedList<Object[]> subpatchesStatuses = (LinkedList<Object[]>) connector.read("select ID, END_DATE from DS_PATCHES where PARENT_ID = "
					+ id);
			for (Object[] child : subpatchesStatuses)
				if (child[1] == null)
					throw new PalioException("There is open subpatch with id = " + child[0]);
		}
		// Validation above runs on the caller's thread; the export and update below run later,
		// after handleCall has confirmed.
		Threads.startAsynchronous("jPALIO - " + instance.getName() + " - solviTix - Closing patch " + id, false, new Runnable() {
			public void run() {
				try {
					// doExport writes only the objects the delegate lists as created or updated
					// into a temporary zip and returns that file.
					final FilteredExportDelegate diff = DesignerHistory.getPatchedElements(instance, id);
					final File target = PortalExportProcess.doExport(DesignerServices.getPalioDesignerServer(instance),
							instance.getName(), diff);
					try {
						// The whole zip is read into memory because writeLob takes a byte array.
						final InputStream stream = new BufferedInputStream(new FileInputStream(target), 8192);
						try {
							byte[] data = FileStorage.readBytes(stream);
							String selection = "select CONTENT from DS_PATCHES where ID = " + id;
							// connection type 1 needs the row locked before the LOB is written
							if (connector.getType() == SQLConnectable.ORACLE)
								selection += " for update";
							try {
								// The LOB and END_DATE are written in one transaction, so a
								// failure leaves neither.
								connector.transactionStart();
								connector.writeLob(selection, data);
								connector.write("update DS_PATCHES set END_DATE = ? where ID = ?", new Object[] {
										new java.sql.Date(System.currentTimeMillis()), id
								});
								connector.commit();
								connector.transactionStop();
							} catch (Throwable uex) {
								// Any Throwable rolls back and ends the transaction before being
								// rethrown to the outer handler.
								connector.rollback();
								connector.transactionStop();
								throw PalioException.putException(uex);
							}
						} finally {
							stream.close();
						}
					} finally {
						// The temporary zip is removed whether or not storing succeeded.
						target.delete();
					}
					// The notice is sent only after the commit succeeded.
					DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null,
							Collections.singleton(PalioMetaData.patches().getObjectId(id)), null).confirmNoticeDelivered();
				} catch (Throwable e) {
					// Failures are only logged; the patch keeps a null END_DATE, so the close can
					// be requested again.
					Logger.getDesignerLogger().log(Level.SEVERE, "Cannot close patch with id = " + id, e);
				}
			}
		});
	}
}

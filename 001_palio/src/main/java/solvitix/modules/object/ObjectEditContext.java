/*
 * Loads and stores the two kinds of edited content for an object id. Properties are read slot by
 * slot into a Data, taking an attribute or a reference as the object's pool defines each slot.
 * Code is the "content" attribute of the object in pool "object tags" that has the same key.
 * Storing writes whichever of the two is present in one transaction and commits it; on failure it
 * rolls back, reports to the error handler and rethrows.
 */
package solvitix.modules.object;

import java.util.Iterator;
import java.util.Map;

import solvitix.project.Session;
import solvitix.util.Data;

import torn.editor.context.EditContext;
import torn.editor.context.StorageErrorHandler;
import torn.editor.context.StorageException;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.util.Disposable;

/**
 * The unsaved edits of objects: their attributes (content type "PROPERTIES", a Data of the attributes form) and
 * their code ("CODE", the text of pool "object tags"), stored into the palio context in one commit per object.
 */
public class ObjectEditContext extends EditContext implements Disposable {
	public static final String CODE = "CODE";

	private final Session session;
	private final StorageErrorHandler errorHandler;

	public ObjectEditContext(Session session, StorageErrorHandler errorHandler) {
		this.session = session;
		this.errorHandler = errorHandler;
	}

	private OmeaObjectId tagOf(Object itemID) {
		// The item id must be a SimplePool.Id, and its key picks the tag object, so an object and
		// its code share one key.
		return ((SimplePool) session.palio().pool("object tags")).getObjectId(((SimplePool.Id) itemID).getKey());
	}

	protected Object loadContent(Object itemID, String contentType) throws StorageException {
		try {
			OmeaContext context = session.palio().context();
			if (CODE.equals(contentType)) return context.get(tagOf(itemID)).getAttribute("content");
			OmeaObject object = context.get((OmeaObjectId) itemID);
			OmeaPool pool = object.getPool();
			Data data = new Data();
			// A slot that is not an attribute of the pool is read through getReference instead.
			for (String slot : new String[] {"type", "object-type", "name", "code", "description", "compression"})
				data.put(slot, pool.isAttribute(slot) ? object.getAttribute(slot) : object.getReference(slot));
			return data;
		} catch (OmeaException e) {
			throw new StorageException(e);
		}
	}

	protected void storeContents(Object itemID, Map<String, Object> contents) throws StorageException {
		TransactionContext transaction = new TransactionContext(session.palio().context());
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		transaction.addEditableContextListener(errors);
		try {
			Map data = (Map) contents.get("PROPERTIES");
			if (data != null) {
				OmeaObject object = transaction.getEditable((OmeaObjectId) itemID);
				for (Iterator i = data.keySet().iterator(); i.hasNext();) {
					String slot = (String) i.next();
					if (object.getPool().isAttribute(slot)) object.setAttribute(slot, data.get(slot));
					else object.setReference(slot, (OmeaObjectId) data.get(slot));
				}
			}
			if (contents.containsKey(CODE)) transaction.getEditable(tagOf(itemID)).setAttribute("content", contents.get(CODE));
			transaction.commit();
			// Errors the listener collected during commit are thrown after it, so a commit that
			// reported problems still fails the store.
			if (errors.getLastError() != null) throw errors.getLastError();
		} catch (OmeaException e) {
			transaction.rollback();
			StorageException error = new StorageException(e);
			errorHandler.handleStorageError(itemID, null, error);
			throw error;
		} finally {
			// The finally block removes the listener whether the store succeeded or failed.
			transaction.removeEditableContextListener(errors);
		}
	}

	public void dispose() {
	}
}

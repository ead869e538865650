/*
 * Reads each requested object into a Record of type "object", then asks for a file. The record
 * holds the object's key as id, its name, description and code, the content of the "object tags"
 * item with the same key as tag, and the key of its object-type reference. Only after every object
 * has been read does it ask for a file through FileOperation and write all records with
 * ExportUtils. A read failure shows an error and returns before any file is chosen or written.
 * exportObject wraps one id in a singleton collection.
 */
package solvitix.tools.export;

import java.awt.Frame;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import solvitix.util.FileOperation;

import palio.application.util.Messages;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;

/** Writes objects (attributes and code) to an export file the user chooses, records of type "object". */
public class ObjectExporter {

	public static void exportObject(Frame frame, OmeaContext context, OmeaObjectId object) {
		exportObjects(frame, context, Collections.singleton(object));
	}

	public static void exportObjects(Frame frame, OmeaContext context, Collection objects) {
		final ArrayList<Record> records = new ArrayList<Record>();
		try {
			SimplePool tags = (SimplePool) context.getMetaData().getPool("object tags");
			// The collection is raw, so each element is cast to OmeaObjectId.
			for (Object id : objects) {
				OmeaObject object = context.get((OmeaObjectId) id);
				Record record = new Record("object");
				record.setFieldValue("id", ((SimplePool.Id) object.getId()).getKey());
				for (String attribute : new String[] {"name", "description", "code"})
					record.setFieldValue(attribute, object.getAttribute(attribute));
				// The tag item is found by reusing the object's key in the tags pool, so both
				// pools must use the same keys.
				record.setFieldValue("tag", context.get(tags.getObjectId(((SimplePool.Id) object.getId()).getKey())).getAttribute("content"));
				OmeaObjectId type = object.getReference("object-type");
				// Record drops null values, so an object without a type gets no object-type field
				// rather than an empty one.
				record.setFieldValue("object-type", type != null ? ((SimplePool.Id) type).getKey() : null);
				records.add(record);
			}
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
			return;
		}
		FileOperation.performFileOperation(frame, new FileOperation.FileSaveOperation() {
			// Write errors are shown here, and the result is null whether or not writing
			// succeeded.
			public Object perform(OutputStream stream, File fileName) {
				try {
					ExportUtils.exportRecords(stream, records);
				} catch (Exception e) {
					Messages.showErrorMessage(e);
				}
				return null;
			}
		});
	}
}

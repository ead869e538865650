/*
 * Exports designer data held in Omea pools as a zip. Either every object is written to a
 * timestamped zip inside a given storage directory, or only the objects a FilteredExportDelegate
 * reports as created or updated are written to a zip in the system temporary directory. Both paths
 * fill a work directory with database.xml plus tag and media files under tags/ and media/. They
 * then compress that tree into the zip with relative entry names and delete the work directory.
 * database.xml holds one pool element for each non-empty pool, in a fixed order, with one element
 * per exported slot of every object.
 */
package palio.services.portal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.util.FormatHandlers;

public class PortalExportProcess {
	/**
	 * Size of the stream buffers and of the copy array used while zipping.
	 */
	private final static int buffer = 8192;

	/**
	 * Eksportacja bazy danych w całości do pliku w danym magazynie
	 */
	public static void doExport(OmeaContext context, File storage, String prefix) throws IOException, OmeaException {
		// The zip is named prefix.dd-MM-yy.HH-mm.zip. Two exports in the same minute get the same
		// name, and the later FileOutputStream overwrites the first.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy.HH-mm");
		format.setCalendar(Calendar.getInstance());
		// The work directory is named prefix and sits beside the zip inside storage.
		File temporary = new File(storage, prefix);
		File target = new File(storage, prefix + '.' + format.format(new Date()) + ".zip");
		temporary.mkdirs();
		try {
			exportToDirectory(context, temporary, null);
			compressDirectoryToFile(temporary, target);
		} finally {
			// Cleanup errors are swallowed so they do not replace an exception from the export.
			try {
				deleteRecursive(temporary);
				temporary.delete();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Eksportacja bazy danych wybranych elemetów do danego pliku w magazynie tymczasowym
	 */
	public static File doExport(OmeaContext context, String instanceName, FilteredExportDelegate diff) throws OmeaException, IOException {
		// Both names depend only on instanceName, so each export of an instance reuses the same
		// work directory and zip path.
		File temporary = new File(System.getProperty("java.io.tmpdir"), instanceName);
		File target = new File(System.getProperty("java.io.tmpdir"), instanceName + ".zip");
		temporary.mkdirs();
		try {
			exportToDirectory(context, temporary, diff);
			compressDirectoryToFile(temporary, target);
		} catch (IOException ex) {
			try {
				if (target.exists()) {
					target.delete();
				}
			} catch (Exception ignored) {
			}
			throw ex;
		} finally {
			try {
				deleteRecursive(temporary);
				temporary.delete();
			} catch (Exception ignored) {
			}
		}
		// The caller owns the returned zip and must delete it.
		return target;
	}

	/**
	 * Deletes the contents depth-first but not src itself, which is why callers follow with
	 * temporary.delete().
	 */
	private static void deleteRecursive(File src) {
		String[] list = src.list();
		for (int i = 0; i < list.length; i++) {
			File file = new File(src, list[i]);
			if (file.isDirectory()) {
				deleteRecursive(file);
			}
			file.delete();
		}
	}

	/**
	 * Closing the ZipOutputStream finishes the archive and closes the wrapped file stream too.
	 */
	private static void compressDirectoryToFile(File src, File target) throws IOException {
		FileOutputStream dest = new FileOutputStream(target);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		try {
			compressRecursive(src, "", out);
		} finally {
			out.close();
		}
	}

	/**
	 * Entry names are paths relative to the root, joined with '/', e.g. tags/12.palio. Directories
	 * add no entry of their own, so an empty directory leaves no trace in the zip.
	 */
	private static void compressRecursive(File src, String srcPrefix, ZipOutputStream out) throws IOException {
		String[] list = src.list();
		// One copy array per directory level is reused for every file in it.
		byte data[] = new byte[buffer];
		for (int i = 0; i < list.length; i++) {
			File file = new File(src, list[i]);
			if (file.isDirectory()) {
				compressRecursive(file, srcPrefix + list[i] + '/', out);
			} else {
				// putNextEntry closes the previous entry, and closing the stream finishes the last
				// one, so entries are not closed here.
				FileInputStream fi = new FileInputStream(file);
				BufferedInputStream origin = new BufferedInputStream(fi, buffer);
				try {
					ZipEntry entry = new ZipEntry(srcPrefix + list[i]);
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, buffer)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		}
	}

	private static void exportToDirectory(OmeaContext context, File temporary, FilteredExportDelegate diff) throws OmeaException,
			IOException {
		File database = new File(temporary, "database.xml");
		if (database.exists()) {
			database.delete();
		}

		FileOutputStream output = new FileOutputStream(database);
		try {
			OutputStream out = new BufferedOutputStream(output, buffer);
			try {
				// UTF-8 matches the encoding named in the XML declaration that exportDatabase
				// writes.
				Writer writer = new OutputStreamWriter(out, "UTF-8");
				try {
					// On IOException the writer is closed quietly and the error rethrown. On
					// success the writer and then the buffered and file streams are flushed in
					// turn.
					exportDatabase(context, writer, temporary, diff);
					writer.flush();
				} catch (IOException e) {
					try {
						writer.close();
					} catch (IOException ignored) {
					}
					throw e;
				}
				out.flush();
			} finally {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			output.flush();
		} finally {
			try {
				output.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Tag and media contents are not written as pools; exportObjects and exportMedia store them as
	 * separate files referenced from their owners.
	 */
	private static void exportDatabase(OmeaContext context, Writer writer, File storeDirectory, FilteredExportDelegate diff)
			throws IOException, OmeaException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
		writer.write("<database>\n");
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("types"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("mime types"), diff);
		exportObjects(writer, context, storeDirectory, diff);
		exportMedia(writer, context, storeDirectory, diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("pages"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("privs"), diff);
		exportPool(writer, context, (PairPool) context.getMetaData().getPool("pages privs"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("roles"), diff);
		exportPool(writer, context, (PairPool) context.getMetaData().getPool("privs roles"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("tasks"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("tasks-groups"), diff);
		exportPool(writer, context, (SimplePool) context.getMetaData().getPool("globals"), diff);
		writer.write("</database>");
	}

	private static void exportObjects(Writer writer, OmeaContext context, File storeDirectory, FilteredExportDelegate diff)
			throws IOException, OmeaException {
		SimplePool objects = (SimplePool) context.getMetaData().getPool("objects");
		SimplePool tags = (SimplePool) context.getMetaData().getPool("object tags");
		// A pool with nothing to export adds no pool element at all.
		QueryResult all = getQuery(context, objects, diff);
		if (!all.hasNext()) {
			return;
		}
		writer.write("  <pool name=\"" + objects.getId() + "\">\n");
		while (all.hasNext()) {
			OmeaObject element = all.next();
			writer.write("    <object key=\"" + format(SimplePool.Id.class, element.getId()) + "\">\n");
			Object key = ((SimplePool.Id) element.getId()).getKey();
			// Each object's tag content goes to tags/<key>.palio and is referenced through the
			// file attribute of the tag element.
			String path = "tags/" + key + ".palio";
			FileStorage.writeToFile(new File(storeDirectory, path), (String) context.get(tags.getObjectId(key)).getAttribute("content"));
			writer.write("      <tag file=\"" + path + "\"/>\n");
			exportSlots(writer, objects, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	private static void exportMedia(Writer writer, OmeaContext context, File storeDirectory, FilteredExportDelegate diff)
			throws IOException, OmeaException {
		SimplePool media = (SimplePool) context.getMetaData().getPool("media");
		SimplePool contents = (SimplePool) context.getMetaData().getPool("media contents");
		QueryResult all = getQuery(context, media, diff);
		if (!all.hasNext()) {
			return;
		}
		writer.write("  <pool name=\"" + media.getId() + "\">\n");
		while (all.hasNext()) {
			OmeaObject element = all.next();
			writer.write("    <object key=\"" + format(SimplePool.Id.class, element.getId()) + "\">\n");
			Object key = ((SimplePool.Id) element.getId()).getKey();
			// With key 12 and extension "png" the file is media/12.png; when getFileExtension
			// yields null it is media/12.media.
			String defaultExtension = FileStorage.getFileExtension((String) element.getAttribute("fileName"));
			String path = "media/" + key + (defaultExtension != null ? ('.' + defaultExtension) : ".media");
			FileStorage.writeToFile(new File(storeDirectory, path), (byte[]) context
					.get(contents.getObjectId(key)).getAttribute("content"));
			writer.write("      <content file=\"" + path + "\"/>\n");
			exportSlots(writer, media, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * A null diff selects the whole pool. Otherwise only the ids the delegate reports for this
	 * pool are selected.
	 */
	private static QueryResult getQuery(OmeaContext context, OmeaPool pool, FilteredExportDelegate diff) {
		if (diff == null) {
			return context.select(Queries.all(pool));
		} else {
			Set changes = diff.getCreatedOrUpdatedObjects(pool);
			// An empty change set returns an empty result instead of running a oneOf query with
			// nothing in it.
			if (changes.isEmpty()) {
				return new EmptyQueryResult();
			} else {
				return context.select(Queries.oneOf(changes));
			}
		}
	}

	private static void exportPool(Writer writer, OmeaContext context, SimplePool pool, FilteredExportDelegate diff)
			throws IOException, OmeaException {
		QueryResult all = getQuery(context, pool, diff);
		if (!all.hasNext()) {
			return;
		}
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (all.hasNext()) {
			OmeaObject element = all.next();
			writer.write("    <object key=\"" + format(SimplePool.Id.class, element.getId()) + "\">\n");
			exportSlots(writer, pool, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Pair pool objects have no single key and are identified by their left and right ids.
	 */
	private static void exportPool(Writer writer, OmeaContext context, PairPool pool, FilteredExportDelegate diff) throws IOException,
			OmeaException {
		QueryResult all = getQuery(context, pool, diff);
		if (!all.hasNext()) {
			return;
		}
		writer.write("  <pool name=\"" + pool.getId() + "\">\n");
		while (all.hasNext()) {
			OmeaObject element = all.next();
			PairPool.Id id = (PairPool.Id) element.getId();
			writer.write("    <object left=\"" + format(SimplePool.Id.class, id.getLeft()) + "\" right=\""
					+ format(SimplePool.Id.class, id.getRight()) + "\">\n");
			exportSlots(writer, pool, element);
			writer.write("    </object>\n");
		}
		writer.write("  </pool>\n");
	}

	/**
	 * Null and "" both count as empty, so both render as the same self-closing element.
	 */
	private static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		return (value instanceof String) && (((String) value).length() == 0);
	}

	/**
	 * Readonly slots are skipped. Attributes are formatted by their declared class, and every
	 * other slot is read as a SimplePool reference and written as that object's key.
	 */
	private static void exportSlots(Writer writer, OmeaPool pool, OmeaObject element) throws IOException {
		Collection slots = pool.getSlotCollection();
		for (Iterator iterator = slots.iterator(); iterator.hasNext();) {
			String slot = (String) iterator.next();
			if (pool.isSlotReadonly(slot)) {
				continue;
			}
			if (pool.isAttribute(slot)) {
				Object value = element.getAttribute(slot);
				exportField(writer, slot, (value == null) ? null : format(pool.getAttributeClass(slot), value));
			} else {
				SimplePool.Id ref = (SimplePool.Id) element.getReference(slot);
				exportField(writer, slot, (ref == null) ? null : format(SimplePool.Id.class, ref));
			}
		}
	}

	private static void exportField(Writer writer, String slot, String value) throws IOException {
		if (isEmpty(value)) {
			writer.write("      <" + slot + "/>\n");
		} else {
			writer.write("      <" + slot + '>' + toXML(value) + "</" + slot + ">\n");
		}
	}

	/**
	 * A SimplePool.Id is formatted by recursing on its key with the pool's key class. Any Date,
	 * including java.sql subclasses, becomes epoch milliseconds. Other values go through
	 * FormatHandlers.
	 */
	private static String format(Class clazz, Object value) {
		if (SimplePool.Id.class == clazz) {
			return format(((SimplePool) ((SimplePool.Id) value).getPool()).getKeyClass(), (((SimplePool.Id) value).getKey()));
		}
		if (Date.class.isAssignableFrom(clazz)) {
			return String.valueOf(((Date) value).getTime());
		}
		return FormatHandlers.formatHandlerForClass(clazz).format(value);
	}

	/**
	 * Only <, > and & are replaced by entities. When the quick scan finds none of the listed
	 * characters, the string is returned unchanged.
	 */
	private static String toXML(String value) {
		if ((value.indexOf('\n') != -1) || (value.indexOf('>') != -1) || (value.indexOf('<') != -1) || (value.indexOf('"') != -1)
				|| (value.indexOf('&') != -1)) {
			int len = value.length();
			StringBuffer buf = new StringBuffer(len);
			for (int i = 0; i < len; i++) {
				char c = value.charAt(i);
				switch (c) {
				case '<':
					buf.append("&lt;");
					break;
				case '>':
					buf.append("&gt;");
					break;
				case '&':
					buf.append("&amp;");
					break;
				default:
					buf.append(c);
					break;
				}
			}
			return buf.toString();
		} else {
			return value;
		}
	}
}

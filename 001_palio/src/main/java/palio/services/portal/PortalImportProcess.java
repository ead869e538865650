/*
 * Reads every zip entry into memory by name, parses database.xml, and replays its pool elements
 * into one TransactionContext over the given context. doImport drives the order: importPool
 * creates or updates each object and sets its slots, while tag and media contents are held back in
 * a map until a safepoint has run, then written onto their lob objects. The held set of imported
 * ids feeds the optional delete-all pass. The ErrorReportingEditableContextListener is checked
 * after the safepoint and after the commit, so a reported error is thrown, and the finally block
 * rolls back whatever is still dirty.
 */
package palio.services.portal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import palio.util.FileStorage;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.utils.QueryUtils;

/**
 * Applies a portal export (PortalExportProcess's zip) to the designer context of an instance, in one transaction: each
 * object of the file is created or updated with its slots, its tag or media content. Options: "ignore-media",
 * "ignore-privs", "ignore-roles", "ignore-tasks", "ignore-params" leave those pools alone; "delete-all" deletes the
 * objects of the other pools that the file does not hold.
 */
public class PortalImportProcess {
	/**
	 * Pool names the import knows. A pool element of database.xml with any other name is skipped
	 * by isImported, and delete-all walks these names in this order.
	 */
	private static final String[] POOLS = {"types", "mime types", "objects", "media", "pages", "privs", "pages privs", "roles",
			"privs roles", "tasks", "tasks-groups", "globals"};
	/**
	 * Parallel to POOLS by index: the option that leaves the pool at the same position alone, or
	 * null where no option does. For example, "pages privs" sits at index 6, so "ignore-privs"
	 * excludes it along with "privs".
	 */
	private static final String[] IGNORED_BY = {null, null, null, "ignore-media", null, "ignore-privs", "ignore-privs",
			"ignore-roles", "ignore-roles", "ignore-tasks", "ignore-tasks", "ignore-params"};

	public static void doImport(OmeaContext context, byte[] file, List options) throws Exception {
		Map entries = new HashMap();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
		// Every entry is read whole and keyed by its name, so database.xml and every file a slot
		// names are at hand before parsing; a later entry with the same name replaces an earlier
		// one.
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			entries.put(entry.getName(), FileStorage.readBytes(zip));
		}
		Element database = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream((byte[]) entries.get("database.xml"))).getDocumentElement();

		TransactionContext transaction = new TransactionContext(context);
		ErrorReportingEditableContextListener errors = new ErrorReportingEditableContextListener();
		transaction.addEditableContextListener(errors);
		try {
			// held collects the id of every object the file holds, for delete-all; contents maps a
			// lob object id to its tag or media content, which is applied only after the
			// safepoint.
			Set held = new HashSet();
			Map contents = new HashMap();
			for (Node pool = database.getFirstChild(); pool != null; pool = pool.getNextSibling()) {
				if (pool instanceof Element && isImported(((Element) pool).getAttribute("name"), options)) {
					importPool(transaction, (Element) pool, entries, held, contents);
				}
			}
			// Errors the listener has collected up to the safepoint stop the import here, before
			// any content is written or anything is deleted.
			transaction.safepoint();
			if (errors.getLastError() != null) throw errors.getLastError();
			// the tags and media contents, once their objects exist
			for (Iterator i = contents.entrySet().iterator(); i.hasNext();) {
				Map.Entry content = (Map.Entry) i.next();
				transaction.getEditable((OmeaObjectId) content.getKey()).setAttribute("content", content.getValue());
			}
			// delete-all visits only pools that are imported under the options, so an ignored pool
			// keeps all its objects. Each pool is queried on the base context, and each id not in
			// held is made transitory in the transaction.
			if (options.contains("delete-all")) {
				for (int i = 0; i < POOLS.length; i++) {
					if (!isImported(POOLS[i], options)) continue;
					for (QueryResult all = context.select(Queries.all(context.getMetaData().getPool(POOLS[i]))); all.hasNext();) {
						OmeaObjectId id = all.next().getId();
						if (!held.contains(id)) transaction.getEditable(id).makeTransitory();
					}
				}
			}
			// An error reported through the listener during commit is rethrown as well.
			transaction.commit();
			if (errors.getLastError() != null) throw errors.getLastError();
		} finally {
			// Rolls back only while changes are still pending, as after an exception thrown before
			// commit; dispose runs in every case.
			if (transaction.isDirty()) transaction.rollback();
			transaction.dispose();
		}
	}

	private static boolean isImported(String pool, List options) {
		// For example, "media" with options ["ignore-media"] gives index 3, whose option is in the
		// list, so the result is false; a name absent from POOLS gives -1 and false.
		int i = Arrays.asList(POOLS).indexOf(pool);
		return i >= 0 && (IGNORED_BY[i] == null || !options.contains(IGNORED_BY[i]));
	}

	private static void importPool(TransactionContext transaction, Element element, Map entries, Set held, Map contents) throws Exception {
		OmeaPool pool = transaction.getMetaData().getPool(element.getAttribute("name"));
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) continue;
			Element object = (Element) node;
			// An object element with a key attribute names a simple pool's key; otherwise the id
			// is parsed from left and right joined by a colon, so left 5 and right 7 give "5:7".
			OmeaObjectId id = QueryUtils.parseId(pool, object.hasAttribute("key") ? object.getAttribute("key")
					: object.getAttribute("left") + ':' + object.getAttribute("right"));
			held.add(id);
			// An existing object is edited in place; a missing one is created as a transitory
			// object matching the id and then made permanent, so importing the same file again
			// updates objects instead of duplicating them.
			OmeaObject editable = transaction.get(id, false) != null ? transaction.getEditable(id) : transaction.newTransitoryObject(Queries.is(id));
			if (!editable.isPermanent()) editable.makePermanent();
			for (Node slotNode = object.getFirstChild(); slotNode != null; slotNode = slotNode.getNextSibling()) {
				if (!(slotNode instanceof Element)) continue;
				Element slot = (Element) slotNode;
				String name = slot.getTagName();
				// An empty element stands for a null value or a null reference.
				String text = slot.getTextContent().length() > 0 ? slot.getTextContent() : null;
				if (slot.hasAttribute("file")) {
					// <tag file=…/> of an object, <content file=…/> of a media: the content of the object's lob pool
					SimplePool lobs = (SimplePool) pool.getReferencedPool(name);
					// The content bytes come from the zip entry that the file attribute names.
					byte[] data = (byte[]) entries.get(slot.getAttribute("file"));
					// The lob object reuses the key of the owning object. A lob pool whose content
					// class is String gets the bytes decoded as UTF-8; any other keeps the raw
					// bytes.
					contents.put(lobs.getObjectId(((SimplePool.Id) id).getKey()),
							lobs.getAttributeClass("content") == String.class ? new String(data, StandardCharsets.UTF_8) : data);
				} else if (pool.isAttribute(name)) {
					editable.setAttribute(name, text == null ? null : parse(pool.getAttributeClass(name), text));
				} else {
					editable.setReference(name, text == null ? null : QueryUtils.parseId(pool.getReferencedPool(name), text));
				}
			}
		}
	}

	/** A value as PortalExportProcess formats it: dates as epoch milliseconds, others read by their String constructor. */
	private static Object parse(Class clazz, String text) throws Exception {
		// For example, a Date slot holding "0" becomes the epoch itself.
		if (Date.class.isAssignableFrom(clazz)) {
			return new Date(Long.parseLong(text));
		}
		// Any other class needs a public constructor taking one String, so "42" for a Long slot
		// becomes new Long("42"); without such a constructor, getConstructor throws and the import
		// fails.
		return clazz.getConstructor(String.class).newInstance(text);
	}
}

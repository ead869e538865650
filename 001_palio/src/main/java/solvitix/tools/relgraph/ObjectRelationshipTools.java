/*
 * Links objects by scanning code text for object(N) calls, and shows three non-modal dialogs: the
 * objects one object refers to, the objects whose code refers to it, and a tree of references from
 * it. An object's code is the content attribute of the object-tags entry with the same key, and
 * found numbers are turned back into ids of the objects pool. The static edit context and
 * selection delegate are shared by every dialog: the first adds a star to modified objects, the
 * second receives double-clicked objects, and either may stay null.
 */
package solvitix.tools.relgraph;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import solvitix.modules.object.ObjectEditContext;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.util.Messages;

import torn.delegate.SelectionDelegate;
import torn.gui.GUIUtils;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.queries.Queries;

/**
 * The references between objects: an object refers to the objects its code calls ({@code object(id)}). Lists of the
 * objects an object refers to and of those referring to it, and the tree of references from an object.
 */
public class ObjectRelationshipTools {
	/**
	 * Only a literal decimal id counts, with optional spaces after the parenthesis: "object( 42,
	 * x)" yields 42, while a call with a variable yields nothing.
	 */
	private static final Pattern REFERENCE = Pattern.compile("object\\(\\s*(\\d+)");
	/**
	 * The root is grown with 6 and each level with one less, so the tree reaches at most six
	 * levels below the root.
	 */
	private static final int GRAPH_DEPTH = 6;

	private static ObjectEditContext modificationInfo;
	private static SelectionDelegate selectionDelegate;

	public static void setModificationInfo(ObjectEditContext editContext) {
		modificationInfo = editContext;
	}

	public static void setSelectionDelegate(SelectionDelegate delegate) {
		selectionDelegate = delegate;
	}

	/** The numbers of the objects the code calls, in order. */
	public static Set<Long> references(String code) {
		// Keeps the first-seen order and drops repeats: "object(3) object(1) object(3)" gives [3,
		// 1]. Null code gives an empty set.
		LinkedHashSet<Long> found = new LinkedHashSet<Long>();
		if (code != null)
			for (Matcher m = REFERENCE.matcher(code); m.find();)
				found.add(Long.valueOf(m.group(1)));
		return found;
	}

	private static SimplePool pool(Session session, String name) {
		return (SimplePool) session.palio().pool(name);
	}

	private static Collection<OmeaObjectId> referenced(Session session, OmeaObjectId object) throws OmeaException {
		OmeaContext context = session.palio().context();
		// The id must be a SimplePool.Id; its key is shared by the objects and object tags pools.
		Object key = ((SimplePool.Id) object).getKey();
		ArrayList<OmeaObjectId> found = new ArrayList<OmeaObjectId>();
		for (Long id : references((String) context.get(pool(session, "object tags").getObjectId(key)).getAttribute("content")))
			found.add(pool(session, "objects").getObjectId(id));
		return found;
	}

	public static void showReferencedObjects(Frame frame, Session session, OmeaObjectId object) {
		try {
			show(frame, Language.getText("objects.show-referenced-objects"), list(session, referenced(session, object), ObjectRelationshipTools::select));
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}

	public static void showRefereeObjects(Frame frame, Session session, OmeaObjectId object) {
		try {
			Object key = ((SimplePool.Id) object).getKey();
			ArrayList<OmeaObjectId> found = new ArrayList<OmeaObjectId>();
			// Every tag in the pool is read and scanned, so the cost grows with the number of
			// objects.
			QueryResult tags = session.palio().context().select(Queries.all(pool(session, "object tags")));
			while (tags.hasNext()) {
				OmeaObject tag = tags.next();
				// The key is compared as a long, matching the Long values that references returns.
				if (references((String) tag.getAttribute("content")).contains(((Number) key).longValue()))
					found.add(pool(session, "objects").getObjectId(((SimplePool.Id) tag.getId()).getKey()));
			}
			show(frame, Language.getText("objects.show-referee-objects"), list(session, found, ObjectRelationshipTools::select));
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}

	/** The tree of references from the object, each branch up to a repeated object or the depth limit. */
	public static void showPartialReferenceGraph(Frame frame, Session session, OmeaObjectId object) {
		try {
			DefaultMutableTreeNode root = new DefaultMutableTreeNode(object);
			// The set holds only the current path from the root, not every visited object, so one
			// object may appear in several branches; only cycles are cut.
			grow(session, root, new HashSet<OmeaObjectId>(), GRAPH_DEPTH);
			final JTree tree = new JTree(root);
			tree.setCellRenderer(new DefaultTreeCellRenderer() {
				public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
					return super.getTreeCellRendererComponent(tree, describe(session, ((DefaultMutableTreeNode) value).getUserObject()), selected, expanded, leaf, row, focus);
				}
			});
			// getRowCount grows as rows expand, so this top-down loop opens every node of the
			// tree.
			for (int i = 0; i < tree.getRowCount(); i++)
				tree.expandRow(i);
			Utils.onDoubleClick(tree, e -> {
				TreePath path = tree.getSelectionPath();
				if (path != null) select(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
			});
			show(frame, Language.getText("objects.show-partial-reference-graph"), tree);
		} catch (OmeaException e) {
			Messages.showErrorMessage(e);
		}
	}

	private static void grow(Session session, DefaultMutableTreeNode node, HashSet<OmeaObjectId> path, int depth) throws OmeaException {
		OmeaObjectId object = (OmeaObjectId) node.getUserObject();
		// A repeat of an object already on the path, or a node at depth 0, stays a leaf.
		if (depth == 0 || !path.add(object)) return;
		for (OmeaObjectId child : referenced(session, object)) {
			DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
			node.add(childNode);
			// A child missing from the context still gets a node but is not grown, so its tag is
			// never read.
			if (session.palio().context().get(child, false) != null) grow(session, childNode, path, depth - 1);
		}
		// Removing the object on the way back lets sibling branches list it again.
		path.remove(object);
	}

	/** "code : name" of an object, a star after a modified one. */
	public static String describe(Session session, Object object) {
		try {
			OmeaObject found = session.palio().context().get((OmeaObjectId) object, false);
			// A missing object shows the does-not-exist text with its key instead of code and
			// name.
			String text = found == null ? Language.getText("objects.does-not-exist") + " : " + ((SimplePool.Id) object).getKey()
				: found.getAttribute("code") + " : " + found.getAttribute("name");
			return modificationInfo != null && modificationInfo.isItemModified(object) ? text + " *" : text;
		} catch (OmeaException e) {
			// On a lookup failure the id's own text is shown instead.
			return String.valueOf(object);
		}
	}

	private static void select(Object object) {
		if (selectionDelegate != null) selectionDelegate.objectSelected(object);
	}

	/** A list of the objects, described; a double click gives one to the delegate. */
	public static JList list(final Session session, Collection<OmeaObjectId> objects, final SelectionDelegate delegate) {
		// The objects are copied into an array, so later changes to the collection do not reach
		// the list.
		final JList list = new JList(objects.toArray());
		list.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
				return super.getListCellRendererComponent(list, describe(session, value), index, selected, focus);
			}
		});
		// Uses the delegate passed in; this class passes select, which forwards to the static
		// delegate.
		Utils.onDoubleClick(list, e -> {
			if (list.getSelectedValue() != null) delegate.objectSelected(list.getSelectedValue());
		});
		return list;
	}

	private static void show(Frame frame, String title, JComponent content) {
		// The dialog is non-modal, 400 by 300 pixels, centred on the frame.
		JDialog dialog = new JDialog(frame, title, false);
		dialog.setContentPane(new JScrollPane(content));
		dialog.setSize(400, 300);
		GUIUtils.centerOn(dialog, frame);
		dialog.setVisible(true);
	}
}

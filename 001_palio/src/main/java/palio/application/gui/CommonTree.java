/*
 * Adapts an ObjectTreeModel to Swing's TreeModel. Queries are passed on to the object model, and
 * its insert, remove and content events are re-sent to the tree listeners as TreeModelEvents. The
 * adapter registers itself with the object model when it is built.
 */
package palio.application.gui;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectTreeListener;
import torn.omea.gui.models.trees.ObjectTreeModel;

/** A tree showing an ObjectTreeModel (its ROOT as the tree's root). */
public class CommonTree extends JTree {

	public CommonTree(ObjectTreeModel model, ObjectContentModel content) {
		super(new Model(model));
	}

	private static class Model implements TreeModel, ObjectTreeListener {
		private final ObjectTreeModel model;
		private final ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();

		Model(ObjectTreeModel model) {
			this.model = model;
			model.addObjectTreeListener(this);
		}

		public Object getRoot() {
			return ObjectTreeModel.ROOT;
		}

		public Object getChild(Object parent, int index) {
			return model.getChild(parent, index);
		}

		public int getChildCount(Object parent) {
			return model.getChildCount(parent);
		}

		public boolean isLeaf(Object node) {
			return model.isLeaf(node);
		}

		public void valueForPathChanged(TreePath path, Object newValue) {
		}

		public int getIndexOfChild(Object parent, Object child) {
			return model.getChildIndex(parent, child);
		}

		public void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		public void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

		/**
		 * Climbs getParent recursively until ROOT or null. If c's parent is b, b's parent is a and
		 * a's parent is ROOT, the result is [ROOT, a, b, c].
		 */
		private TreePath path(Object node) {
			return node == ObjectTreeModel.ROOT || node == null ? new TreePath(ObjectTreeModel.ROOT) : path(model.getParent(node)).pathByAddingChild(node);
		}

		/**
		 * Any content change is reported as a structure change at the root, so the tree reloads
		 * from there.
		 */
		public void contentChanged() {
			TreeModelEvent event = new TreeModelEvent(this, new TreePath(ObjectTreeModel.ROOT));
			// The listener list is copied, so a listener may add or remove itself while it is
			// being notified.
			for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
				l.treeStructureChanged(event);
		}

		public void objectInserted(Object parent, int index, Object child) {
			// The event carries the parent's path, the one index and the one child, in the form
			// Swing expects for a single inserted node.
			TreeModelEvent event = new TreeModelEvent(this, path(parent), new int[] {index}, new Object[] {child});
			for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
				l.treeNodesInserted(event);
		}

		public void objectRemoved(Object parent, int index, Object child) {
			TreeModelEvent event = new TreeModelEvent(this, path(parent), new int[] {index}, new Object[] {child});
			for (TreeModelListener l : new ArrayList<TreeModelListener>(listeners))
				l.treeNodesRemoved(event);
		}
	}
}

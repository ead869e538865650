/*
 * An action that opens a modal dialog with the server modules from the session's FunctionManager
 * as tree branches and their functions as leaves. Double-clicking a function leaf closes the
 * dialog and passes the function's call text to the target. The menu action opens the dialog with
 * nothing selected. browseFunction with a name selects that function and scrolls it into view
 * first. Because the dialog is modal, browseFunction returns only after the dialog is closed.
 */
package solvitix.parts;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import solvitix.modules.functions.FunctionInfo;
import solvitix.modules.functions.FunctionManager;
import solvitix.project.Session;
import solvitix.util.Language;
import solvitix.util.Utils;

import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.util.Property;
import torn.util.ResourceManager;

/** Inserts the call of a server module's function, chosen in the tree of modules and functions. */
public class FunctionParts extends ExtendedAction {
	private final Session session;
	private final TextInsertable target;

	public FunctionParts(Session session, TextInsertable target) {
		super(Language.getText("parts.functions"), new Property(Action.SMALL_ICON, ResourceManager.getIcon("cool/snapshot.gif")),
			new Property("MenuItemIcon", ResourceManager.getIcon("cool/snapshot.gif")),
			new Property(Action.SHORT_DESCRIPTION, Language.getText("parts.functions")));
		this.session = session;
		this.target = target;
	}

	public void actionPerformed(ActionEvent e) {
		browseFunction(null);
	}

	/** Shows the functions, the named one (module.name) selected; the one chosen is inserted. */
	public void browseFunction(String name) {
		// Modal and without an owner frame, so setVisible at the end blocks until the dialog is
		// disposed.
		final JDialog dialog = new JDialog((java.awt.Frame) null, Language.getText("parts.functions"), true);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		TreePath selected = null;
		FunctionManager manager = FunctionManager.getFunctionManager(session);
		// Looked up once. The loop below matches leaves by identity, so a leaf is selected only
		// when this is the same instance that getModules holds. An unknown name or a null name
		// leaves nothing selected.
		FunctionInfo wanted = name != null ? manager.getFunctionInfo(name) : null;
		// Modules appear in the iteration order of the map that getModules returns, and functions
		// in the insertion order of each module's LinkedHashMap.
		for (Map.Entry<String, LinkedHashMap<String, FunctionInfo>> module : manager.getModules().entrySet()) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(module.getKey());
			root.add(node);
			for (FunctionInfo function : module.getValue().values()) {
				DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(function);
				node.add(leaf);
				if (function == wanted) selected = new TreePath(leaf.getPath());
			}
		}
		// Returns the tooltip of the function under the mouse, and null over a module node or
		// empty space.
		final JTree tree = new JTree(root) {
			public String getToolTipText(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				Object item = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
				return item instanceof FunctionInfo ? ((FunctionInfo) item).toolTipText() : null;
			}
		};
		// A non-null tooltip text registers the tree with Swing's ToolTipManager; without it the
		// getToolTipText(MouseEvent) override above would never be asked.
		tree.setToolTipText("");
		// The root stays hidden but keeps its handles, so the modules show as top-level expandable
		// nodes.
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		if (selected != null) {
			tree.setSelectionPath(selected);
			tree.scrollPathToVisible(selected);
		}
		// Uses the current selection rather than the click position; a double click on a module
		// node inserts nothing.
		Utils.onDoubleClick(tree, event -> {
			TreePath path = tree.getSelectionPath();
			Object item = path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
			if (item instanceof FunctionInfo) {
				// The dialog is closed before the call text is passed to the target.
				dialog.dispose();
				target.insertText(((FunctionInfo) item).callText());
			}
		});
		dialog.setContentPane(new JScrollPane(tree));
		dialog.setSize(400, 500);
		GUIUtils.centerOnScreen(dialog);
		dialog.setVisible(true);
	}
}

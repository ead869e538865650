/*
 * Adds a tool bar button that builds its popup menu afresh on each click. The menu holds the given
 * actions, a separator if there were any, then one item per supplied object, labelled by its
 * description and browsing that object when chosen. The menu opens just below the button.
 */
package solvitix.modules.object;

import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.tools.relgraph.ObjectRelationshipTools;
import solvitix.util.Language;

import torn.util.ResourceManager;

/** A tool bar button dropping down a menu: its actions, then objects to browse. */
class FastAccess {

	static JButton addButton(JToolBar toolbar, String key, String icon, final Session session, final BrowseRequestHandler browser,
		final Supplier<Collection> objects, final Action... actions) {
		final JButton button = new JButton(ResourceManager.getIcon(icon));
		button.setToolTipText(Language.getText(key));
		button.addActionListener(e -> {
			JPopupMenu menu = new JPopupMenu();
			for (Action action : actions)
				menu.add(action);
			if (actions.length > 0) menu.addSeparator();
			// The supplier is called on each click, so later changes to the backing collection
			// show up without rebuilding the button.
			for (final Object object : objects.get()) {
				JMenuItem item = menu.add(ObjectRelationshipTools.describe(session, object));
				item.addActionListener(event -> browser.browse("object", object));
			}
			menu.show(button, 0, button.getHeight());
		});
		toolbar.add(button);
		return button;
	}
}

/*
 * Installs, unless the preference turns it off, a fast-access button listing favourite objects
 * kept only in memory. Its add and remove actions act on the cascade selector's current item.
 */
package solvitix.modules.object;

import java.util.LinkedHashSet;

import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.gui.GenericAction;
import torn.omea.gui.selectors.CascadeSelector;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.Function;
import torn.util.Property;
import torn.util.ResourceManager;

/** A tool bar drop-down of favourite objects, to which the selected object is added or from which it is removed. */
public class FavoriteObjectsFastAccess {

	public static void install(Session session, JToolBar toolbar, final CascadeSelector selector, BrowseRequestHandler browser,
		Preferences preferences, Disposables disposables) {
		if (!preferences.getBoolean("favorite-objects-enabled", true)) return;
		// A LinkedHashSet keeps the menu in the order objects were added and ignores adding the
		// same object twice.
		final LinkedHashSet<Object> favorites = new LinkedHashSet<Object>();
		FastAccess.addButton(toolbar, "objects.favorite-objects", "small/favorite.gif", session, browser, () -> favorites,
			new GenericAction(Language.getText("objects.favorite-add"), new Property("SmallIcon", ResourceManager.getIcon("small/favorite-add.gif")),
				new Function(0) {
					public Object invoke() {
						// A null selection is not added, and remove with nothing selected finds
						// nothing to remove.
						if (selector.getSelectedItem() != null) favorites.add(selector.getSelectedItem());
						return null;
					}
				}),
			new GenericAction(Language.getText("objects.favorite-remove"), new Property("SmallIcon", ResourceManager.getIcon("small/favorite-remove.gif")),
				new Function(0) {
					public Object invoke() {
						favorites.remove(selector.getSelectedItem());
						return null;
					}
				}));
	}
}

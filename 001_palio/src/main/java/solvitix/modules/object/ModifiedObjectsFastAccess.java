/*
 * Installs, unless the preference turns it off, a fast-access button whose menu lists the edit
 * context's modified items at the time of each click. The button's enabled state follows the
 * context's modification listener.
 */
package solvitix.modules.object;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeListener;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;

import torn.prefs.Preferences;
import torn.util.Disposables;

/** A tool bar drop-down of the objects with unsaved changes; enabled while there are some. */
public class ModifiedObjectsFastAccess {

	public static void install(Session session, JToolBar toolbar, final ObjectEditContext editContext, BrowseRequestHandler browser,
		Preferences preferences, Disposables disposables) {
		if (!preferences.getBoolean("modified-objects-enabled", true)) return;
		final JButton button = FastAccess.addButton(toolbar, "objects.modified-objects", "small/save-all.gif", session, browser,
			() -> Arrays.asList(editContext.getModifiedItems()));
		final ChangeListener listener = e -> button.setEnabled(editContext.isAnyItemModified());
		// Called once directly so the button starts in the right state before any change is
		// reported.
		listener.stateChanged(null);
		editContext.addModificationStateListener(listener);
	}
}

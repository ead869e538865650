/*
 * Records each non-null object picked in the cascade selector into a list with a cursor; the back
 * and forward buttons move the cursor and browse the object there. Picking something new after
 * going back first drops the entries ahead of the cursor. A flag set during a move keeps selection
 * changes made while browsing from being recorded. Nothing is installed when the preference is
 * off, and the listener is removed through the disposables.
 */
package solvitix.modules.object;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JToolBar;

import solvitix.editor.BrowseRequestHandler;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.gui.selectors.CascadeSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;

/** Back and forward tool bar buttons through the objects selected before. */
public class EditorHistoryFeature {

	public static void install(Session session, JToolBar toolbar, final CascadeSelector selector, final BrowseRequestHandler browser,
		Preferences preferences, Disposables disposables) {
		if (!preferences.getBoolean("editor-history-enabled", true)) return;
		final ArrayList<Object> history = new ArrayList<Object>();
		// One-element arrays let the lambdas and inner class share and change these values; a
		// cursor of -1 means an empty history.
		final int[] current = {-1};
		final boolean[] moving = {false};
		final JButton back = new JButton(ResourceManager.getIcon("cool/minus.gif")), forward = new JButton(ResourceManager.getIcon("cool/plus.gif"));
		back.setToolTipText(Language.getText("objects.history-back"));
		forward.setToolTipText(Language.getText("objects.history-forward"));
		final Runnable update = () -> {
			// Back needs an entry before the cursor and forward one after it, so three entries
			// with the cursor at 1 enable both.
			back.setEnabled(current[0] > 0);
			forward.setEnabled(current[0] < history.size() - 1);
		};
		final SelectedObjectListener listener = new SelectedObjectListener() {
			public void selectedObjectChanged(Object previous, Object next) {
				if (moving[0] || next == null) return;
				while (history.size() > current[0] + 1)
					history.remove(history.size() - 1);
				history.add(next);
				current[0] = history.size() - 1;
				update.run();
			}
		};
		back.addActionListener(e -> move(history, current, moving, -1, browser, update));
		forward.addActionListener(e -> move(history, current, moving, 1, browser, update));
		selector.addObjectSelectionListener(listener);
		disposables.add(new Disposable() {
			public void dispose() {
				selector.removeObjectSelectionListener(listener);
			}
		});
		update.run();
		toolbar.addSeparator();
		toolbar.add(back);
		toolbar.add(forward);
	}

	private static void move(ArrayList<Object> history, int[] current, boolean[] moving, int step, BrowseRequestHandler browser, Runnable update) {
		current[0] += step;
		moving[0] = true;
		try {
			browser.browse("object", history.get(current[0]));
		} finally {
			moving[0] = false;
		}
		update.run();
	}
}

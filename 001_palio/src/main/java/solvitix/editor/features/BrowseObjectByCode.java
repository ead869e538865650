/*
 * Looks up a code through the session's code-to-object mapping and shows the object found in the
 * objects module, or tells the user no object exists for that code.
 */
package solvitix.editor.features;

import solvitix.modules.ObjectManager;
import solvitix.util.Language;

import palio.application.util.Messages;

/** Shows in the objects module the object of a code. */
public class BrowseObjectByCode {
	private final ObjectManager manager;

	public BrowseObjectByCode(ObjectManager manager) {
		this.manager = manager;
	}

	public void browse(String code) {
		Object object = manager.getSession().palio().codeToObject().getObjectForValue(code);
		if (object != null) manager.showItem(object);
		else Messages.showInfoMessage(manager.getFrame(), Language.getText("objects.does-not-exist") + " : " + code);
	}
}

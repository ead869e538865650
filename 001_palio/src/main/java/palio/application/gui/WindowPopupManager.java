/*
 * Passes the factory to the torn.gui.frame manager's reuseOneWindow and returns its proxy
 * unchanged; nothing else is added.
 */
package palio.application.gui;

import torn.dynamic.Factory;
import torn.gui.frame.WindowPopupProxy;

/** The application's access to torn.gui.frame.WindowPopupManager. */
public class WindowPopupManager {

	public static WindowPopupProxy reuseOneWindow(Factory factory) {
		return torn.gui.frame.WindowPopupManager.reuseOneWindow(factory);
	}
}

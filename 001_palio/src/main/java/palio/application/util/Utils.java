/*
 * ensureVisibility clears only the iconified bit of a frame's state, so a maximized frame stays
 * maximized, then shows and raises the window.
 */
package palio.application.util;

import java.awt.Frame;
import java.awt.Window;

public class Utils {

	/** Shows the window, restored when iconified, in front. */
	public static void ensureVisibility(Window window) {
		if (window instanceof Frame && (((Frame) window).getExtendedState() & Frame.ICONIFIED) != 0)
			((Frame) window).setExtendedState(((Frame) window).getExtendedState() & ~Frame.ICONIFIED);
		window.setVisible(true);
		window.toFront();
	}
}

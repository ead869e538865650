/*
 * Hands out java.util.logging loggers by name for the Designer.
 */
package solvitix.util;

import java.util.logging.Logger;

/** The Designer's loggers (java.util.logging). */
public class DesignerLogger {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}

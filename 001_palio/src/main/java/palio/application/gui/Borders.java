/*
 * Shared empty borders for padding: none, and 2, 4, 6 or 8 pixels on every side, each one a single
 * static instance.
 */
package palio.application.gui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class Borders {
	public static final Border empty = BorderFactory.createEmptyBorder();
	public static final Border empty2Pixels = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	public static final Border empty4Pixels = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	public static final Border empty6Pixels = BorderFactory.createEmptyBorder(6, 6, 6, 6);
	public static final Border empty8Pixels = BorderFactory.createEmptyBorder(8, 8, 8, 8);
}

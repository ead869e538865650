package palio.application;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.prefs.Preferences;

/** The application's title and its global configuration (kept in the user's preferences). */
public class Home {
	private static final Configuration globalConfiguration = new Configuration(Preferences.userRoot().node("solviTix/configuration"));

	public static String getApplicationTitle() {
		return "jPALIO Designer";
	}

	public static Configuration getGlobalConfiguration() {
		return globalConfiguration;
	}

	public static class Configuration {
		private final Preferences node;

		Configuration(Preferences node) {
			this.node = node;
		}

		/** Gives the window the bounds kept under the key (or packs it, at least 480×400), and keeps them as the user moves it. */
		public void connect(final Window window, final String key) {
			String[] bounds = node.get(key, "").split(",");
			if (bounds.length == 4)
				window.setBounds(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]), Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]));
			else {
				window.pack();
				window.setSize(Math.max(window.getWidth(), 480), Math.max(window.getHeight(), 400));
			}
			window.addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					store();
				}

				public void componentResized(ComponentEvent e) {
					store();
				}

				private void store() {
					Rectangle r = window.getBounds();
					node.put(key, r.x + "," + r.y + "," + r.width + "," + r.height);
				}
			});
		}
	}
}

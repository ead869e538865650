/* Small replacement for the maker's torn.util library: icons and images of the class path, by their path. */
package torn.util;

import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class ResourceManager {
	private static final HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	/** The icon of the resource at the path (under the class path's root); null when there is none. */
	public static synchronized ImageIcon getIcon(String path) {
		if (!icons.containsKey(path)) {
			URL url = ResourceManager.class.getClassLoader().getResource(path);
			icons.put(path, url != null ? new ImageIcon(url) : null);
		}
		return icons.get(path);
	}
}

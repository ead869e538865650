/* Small replacement for the maker's torn.gui library: windows made once and shown again, alone or from named pools. */
package torn.gui.frame;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;

import torn.dynamic.Factory;

public class WindowPopupManager {
	private static final HashMap<String, Factory> factories = new HashMap<String, Factory>();
	private static final HashMap<String, ArrayList<Window>> pools = new HashMap<String, ArrayList<Window>>();

	/** A proxy that makes its window on the first popup and shows that one again later. */
	public static WindowPopupProxy reuseOneWindow(final Factory factory) {
		return new WindowPopupProxy() {
			private Window window;

			public void popupWindow() {
				if (window == null) window = (Window) factory.createObject();
				show(window);
			}
		};
	}

	/** A proxy showing a hidden window of the pool, or a new one of its factory, prepared by the handler. */
	public static WindowPopupProxy poolWindows(final String pool, final WindowPopupHandler handler) {
		return new WindowPopupProxy() {
			public void popupWindow() {
				Window window = null;
				synchronized (pools) {
					for (Window each : pools.get(pool))
						if (!each.isVisible()) window = each;
					if (window == null) pools.get(pool).add(window = (Window) factories.get(pool).createObject());
				}
				if (handler != null) handler.prepareWindow(window);
				show(window);
			}
		};
	}

	public static void registerWindowPool(String pool, Factory factory) {
		synchronized (pools) {
			factories.put(pool, factory);
			pools.put(pool, new ArrayList<Window>());
		}
	}

	public static void unregisterWindowPool(String pool) {
		synchronized (pools) {
			factories.remove(pool);
			for (Window window : pools.remove(pool))
				window.dispose();
		}
	}

	private static void show(Window window) {
		window.setVisible(true);
		window.toFront();
	}

	/** A function showing the one window of the factory, made on its first call. */
	public static torn.util.Function invocation_createSingleWindow(Factory factory) {
		final WindowPopupProxy proxy = reuseOneWindow(factory);
		return new torn.util.Function(0) {
			public Object invoke() {
				proxy.popupWindow();
				return null;
			}
		};
	}
}

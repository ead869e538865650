/* Small replacement for the maker's torn.util library: things released together. */
package torn.util;

import java.util.ArrayList;

public class Disposables implements Disposable {
	private final ArrayList<Disposable> items = new ArrayList<Disposable>();

	public void add(Disposable item) {
		items.add(item);
	}

	public void dispose() {
		for (Disposable item : items)
			item.dispose();
		items.clear();
	}
}

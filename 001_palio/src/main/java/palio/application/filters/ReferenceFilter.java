package palio.application.filters;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.selectors.Selector;

public class ReferenceFilter implements Filter {

	public ReferenceFilter(OmeaPool pool, String attribute, String label, String onlyLabel, Selector selector) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

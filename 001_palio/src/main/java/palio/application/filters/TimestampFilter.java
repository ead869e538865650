package palio.application.filters;

import torn.omea.framework.core.OmeaPool;

public class TimestampFilter implements Filter {

	public TimestampFilter(OmeaPool pool, String attribute, Object format, String label) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

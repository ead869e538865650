package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;

public class DataTransfer {

	public static void exportDataToObject(OmeaObject object, Form form) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

package solvitix.util;

import java.util.HashMap;
import java.util.Iterator;

import torn.gui.form.Form;

/** The values of a form's fields (field id -> value), taken when made. */
public class Data extends HashMap {

	public Data(Form form) {
		for (Iterator i = form.getFields().iterator(); i.hasNext();) {
			Object id = i.next();
			put(id, form.getField(id));
		}
	}

	public Data() {
	}
}

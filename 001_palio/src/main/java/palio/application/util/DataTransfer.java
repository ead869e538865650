/*
 * Both methods walk the form's field ids and skip any id that is not a slot of the object's pool
 * or is read-only there. Each remaining id is handled as an attribute when the pool says so, and
 * as a reference otherwise.
 */
package palio.application.util;

import java.util.Iterator;

import torn.gui.form.Form;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;

/** Copies between a form and an omea object: each field whose id is a writable slot of the object's pool. */
public class DataTransfer {

	public static void exportDataToObject(OmeaObject object, Form form) throws OmeaException {
		OmeaPool pool = object.getPool();
		for (Iterator i = form.getFields().iterator(); i.hasNext();) {
			Object id = i.next();
			if (!isSlot(pool, id)) continue;
			// A non-attribute slot is written as a reference, so its form field must hold an
			// OmeaObjectId, or the cast throws.
			if (pool.isAttribute((String) id)) object.setAttribute((String) id, form.getField(id));
			else object.setReference((String) id, (OmeaObjectId) form.getField(id));
		}
	}

	public static void importDataToForm(OmeaObject object, Form form) throws OmeaException {
		OmeaPool pool = object.getPool();
		for (Iterator i = form.getFields().iterator(); i.hasNext();) {
			Object id = i.next();
			if (!isSlot(pool, id)) continue;
			form.setField(id, pool.isAttribute((String) id) ? object.getAttribute((String) id) : object.getReference((String) id));
		}
	}

	/**
	 * Membership is checked first, so isSlotReadonly and the String cast are reached only for ids
	 * the pool has.
	 */
	private static boolean isSlot(OmeaPool pool, Object id) {
		return pool.getSlotCollection().contains(id) && !pool.isSlotReadonly((String) id);
	}
}

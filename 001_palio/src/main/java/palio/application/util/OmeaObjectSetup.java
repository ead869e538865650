package palio.application.util;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.errors.OmeaException;

/** Sets up an object the user creates. */
public interface OmeaObjectSetup {
	void performAction(OmeaObject object) throws OmeaException;
}

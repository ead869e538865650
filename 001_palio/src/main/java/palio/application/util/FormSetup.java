package palio.application.util;

import torn.gui.form.Form;
import torn.omea.framework.errors.OmeaException;

/** Sets up the form of an object the user creates. */
public interface FormSetup {
	void setupForm(Form form) throws OmeaException;
}

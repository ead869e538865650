package solvitix.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import solvitix.project.Session;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;

/** Downloads the file of the selected object from a service (the patches' and versions' issue brings it). */
public abstract class DownloadFileAction extends AbstractAction {

	public DownloadFileAction(Selector selector, String type, Session session, String service) {
		throw new UnsupportedOperationException("[designer-projects]");
	}

	protected abstract String getDefaultName(OmeaObjectId object) throws OmeaException;

	protected abstract Object createDownloadRequest(OmeaObjectId object);

	public void actionPerformed(ActionEvent e) {
		throw new UnsupportedOperationException("[designer-projects]");
	}
}

/*
 * Base action that saves the selected object's file to a local file chosen in a save dialog.
 * Subclasses supply the suggested file name and the request object. The action opens the chosen
 * file and lets DownloadFileProtocole stream the service's answer into it over the session's
 * connection.
 */
package solvitix.util;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;

import solvitix.project.Session;

import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.selectors.Selector;
import torn.omea.net.DownloadFileProtocole;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Saves the file of the selected object to a file the user chooses: the service answers the request with the file's
 * length (or an error) and streams it (DownloadFileProtocole). Text: "<type>.save".
 */
public abstract class DownloadFileAction extends ExtendedAction {
	private final Selector selector;
	private final Session session;
	private final String service;

	public DownloadFileAction(Selector selector, String type, Session session, String service) {
		super(Language.getText(type + ".save"), new Property("SmallIcon", ResourceManager.getIcon("small/save.gif")),
				new Property("MenuItemIcon", ResourceManager.getIcon("small/save.gif")));
		this.selector = selector;
		this.session = session;
		this.service = service;
		ActionBuilder.enableWhenItemSelected(selector, this);
	}

	protected abstract String getDefaultName(OmeaObjectId object) throws OmeaException;

	protected abstract Object createDownloadRequest(OmeaObjectId object);

	public void actionPerformed(ActionEvent e) {
		OmeaObjectId object = (OmeaObjectId) selector.getSelectedItem();
		// A null selection ends the action without any message.
		if (object == null) return;
		try {
			JFileChooser chooser = new JFileChooser();
			chooser.setSelectedFile(new File(getDefaultName(object)));
			if (chooser.showSaveDialog(selector.getPane()) == JFileChooser.APPROVE_OPTION) download(createDownloadRequest(object), chooser.getSelectedFile());
		} catch (Exception x) {
			Messages.showErrorMessage(x);
		}
	}

	private void download(Object request, File file) throws Exception {
		// try-with-resources closes the output file whether or not the transfer throws; the file
		// is created or truncated before any data arrives.
		try (FileOutputStream target = new FileOutputStream(file)) {
			DownloadFileProtocole.download(session.getConnection(), service, request, target);
		}
	}
}

/*
 * Action that starts building a file for the version picked in the selector, either as a full file
 * or as an update from a second version chosen in a modal form. Running it reads the selection and
 * opens a StandardFormFrame whose form lists every version of the owner's environment, sorted by
 * title. On confirmation it passes both version keys to the session's startVersionFileCreation.
 */
package solvitix.types;

import java.awt.event.ActionEvent;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.FormUtils;
import palio.application.gui.StandardFormFrame;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.swing.SwingModels;
import torn.util.Property;

/**
 * Creates a file of the selected version: a full one, or the update from the version chosen in "diff-version". The server
 * makes it in the background and notifies its end (Session's versioner results).
 */
public class VersionFilesClosure5 extends ExtendedAction {
	private final VersionFiles owner;
	private final Selector versionSelector;

	public VersionFilesClosure5(VersionFiles owner, String name, Property description, Property menuIcon, Property icon, Selector versionSelector) {
		super(name, description, menuIcon, icon);
		this.owner = owner;
		this.versionSelector = versionSelector;
	}

	public void actionPerformed(ActionEvent e) {
		// Nothing happens when no version is selected; the id is final so that the anonymous frame
		// below can read it.
		final SimplePool.Id version = (SimplePool.Id) versionSelector.getSelectedItem();
		if (version == null) return;
		StandardFormFrame frame = new StandardFormFrame(Language.getText("files.create.title"), 75) {
			protected Form createForm() {
				Versions versions = owner.environment.versions();
				ObjectContentModel content = versions.fullContent();
				StandardForm form = new StandardForm();
				// The diff-version choice shows the full version set, labelled and sorted in
				// ascending order by the title slot of the same content model.
				FormUtils.addChoiceField(form, "diff-version", Language.getText("files.diff-version"), false,
						SwingModels.createList(new SetBasedListModel((ObjectSetModel) versions.fullSet(), content.extractSlot("title"), Comparators.default_ascending), content), null);
				form.setRendererForField("diff-version", SwingModels.createListRenderer(new ObjectContentModel[] {content}));
				return form;
			}

			protected boolean performAction() {
				// An empty choice gives null, which is passed on as the diff key, so the server
				// builds a full file; both keys are cast to Long.
				SimplePool.Id diffVersion = (SimplePool.Id) getForm().getField("diff-version");
				try {
					((Session) owner.environment.getSession()).startVersionFileCreation((Long) version.getKey(), diffVersion != null ? (Long) diffVersion.getKey() : null, null);
					// The result tells the frame whether the creation request went through; an
					// OmeaException is shown to the user and gives false.
					return true;
				} catch (OmeaException x) {
					Messages.showErrorMessage(x);
					return false;
				}
			}
		};
		// The frame is made modal and parented to the selector's pane before it is set up, packed
		// and shown.
		frame.setModal(true);
		frame.setParentFrameFromComponent(versionSelector.getPane());
		frame.setupFrame();
		frame.pack();
		frame.setVisible(true);
	}
}

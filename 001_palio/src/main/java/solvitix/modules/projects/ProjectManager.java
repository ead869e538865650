package solvitix.modules.projects;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import torn.omea.framework.core.OmeaObjectId;

/**
 * The project module: tabs of the patches, the designer history, the global parameters and, for a designer user, the
 * versions of the instance and of its versioner source. A tab is made when first shown.
 */
public class ProjectManager extends Module {
	private static final String[] TABS = {"projects.patches", "projects.history", "projects.globals", "projects.versions", "projects.source-versions"};
	private static final int HISTORY = 1;
	private final JTabbedPane tabs = new JTabbedPane();

	public ProjectManager(Session session) {
		super(session, "PROJECT_MANAGER", Language.getText("projects.module-title"));
	}

	public Container createContentPane() {
		for (int i = 0; i < (session.isAdminUser() ? 3 : TABS.length); i++)
			tabs.addTab(Language.getText(TABS[i]), new JPanel(new BorderLayout()));
		tabs.addChangeListener(e -> showTab(tabs.getSelectedIndex()));
		showTab(0);
		return tabs;
	}

	private void showTab(int index) {
		JPanel tab = (JPanel) tabs.getComponentAt(index);
		if (tab.getComponentCount() == 0) tab.add(createTab(index));
		tabs.setSelectedIndex(index);
	}

	private Component createTab(int index) {
		switch (index) {
			case 0:
				return session.palio().patches().createSelector(true).getPane();
			case HISTORY:
				return session.palio().history().createSelector().getPane();
			case 2:
				return session.palio().globals().createSelectionPane().getPane();
			case 3:
				return session.versioner().versions().createSelectionPane(true).getPane();
			default:
				return session.versionerSource().versions().createSelectionPane(true).getPane();
		}
	}

	/** Shows the designer history of the object. */
	public void showElementHistory(OmeaObjectId id) {
		showTab(HISTORY);
		session.palio().history().showObjectHistory(id);
	}
}

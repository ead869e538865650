package solvitix.main;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import solvitix.project.Session;

import palio.application.gui.Swing;

/**
 * The modules of each session, made on first use (by their class name) and shown in the session's main window.
 */
public class ModuleManager {
	private static final String[][] MODULES = {
		{"OBJECT_MANAGER", "solvitix.modules.ObjectManager", "objects.module-title"},
		{"PAGE_MANAGER", "solvitix.modules.PageManager", "pages.module-title"},
		{"ROLES_MANAGER", "solvitix.modules.RolesManager", "roles.module-title"},
		{"PRIVILEDGES_MANAGER", "solvitix.modules.PriviledgesManager", "privs.module-title"},
		{"DS_USERS_MANAGER", "solvitix.modules.DesignerUsersManager", "users.module-title"},
		{"CONNECTORS_MANAGER", "solvitix.modules.ConnectorsManager", "connectors.module-title"},
		{"TASKS_MANAGER", "solvitix.modules.tasks.TasksManager", "tasks.module-title"},
		{"PROJECT_MANAGER", "solvitix.modules.projects.ProjectManager", "projects.module-title"},
	};

	private static final HashMap<Session, HashMap<String, Object[]>> opened = new HashMap<Session, HashMap<String, Object[]>>();

	/** The ids of the modules and the keys of their titles, in the order of the menu. */
	static String[][] getModules() {
		return MODULES;
	}

	/** Shows the session's module in its main window and returns it. */
	public static Object openModule(Session session, String id) {
		HashMap<String, Object[]> modules = opened.get(session);
		if (modules == null) opened.put(session, modules = new HashMap<String, Object[]>());
		Object[] module = modules.get(id);
		if (module == null) {
			Module created = create(session, id);
			Component pane = created.createContentPane();
			Component toolBar = created.createToolBar();
			modules.put(id, module = new Object[] {created, toolBar != null ? Swing.borderVertical(0, toolBar, pane, null) : pane, created.createMenuBar()});
		}
		Module shown = (Module) module[0];
		MainFrame.getFrame(session).activateModule(shown.getTitle(), (Component) module[1], (Component[]) module[2]);
		shown.requestFocus();
		return shown;
	}

	private static Module create(Session session, String id) {
		for (String[] module : MODULES)
			if (module[0].equals(id))
				try {
					return (Module) Class.forName(module[1]).getConstructor(Session.class).newInstance(session);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
		throw new IllegalArgumentException(id);
	}

	/** Forgets the modules of a closed session. */
	public static void closeModules(Session session) {
		opened.remove(session);
	}
}

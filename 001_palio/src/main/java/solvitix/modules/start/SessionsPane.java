/*
 * Keeps one shared, sorted list of workspace sessions and provides an action that opens a
 * connections window below the clicked component, or a new-connection window when the list is
 * empty. All state is static and built lazily. getSessionsAction runs initialize the first time it
 * is called; initialize creates the set model, the sorted list, the JList and its selector, and
 * registers one handler that copies WorkspaceManager add and remove events into the set and
 * redraws rows when a session's state changes. Selecting a row makes that session the active
 * context. Popup menus and both windows are created on first use and reused afterwards.
 */
package solvitix.modules.start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import solvitix.Application;
import solvitix.gui.BeanFunction;
import solvitix.project.Session;
import solvitix.project.UserManager;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.session.CommonsSession;
import palio.application.session.SessionListener;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.ErrorTranslator;
import palio.application.util.Utils;

import torn.debug.BugReport;
import torn.dynamic.MethodInvocation2;
import torn.dynamic.StaticInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;
import torn.util.Property;
import torn.util.ResourceManager;

public class SessionsPane {
	/**
	 * Holds the sessions shown in the list; it stays null until initialize runs, and
	 * getSessionsAction uses that as its guard.
	 */
	private static StaticSetModel<CommonsSession> sessions;
	private static JList sessionList;
	private static ListSelector sessionSelector;
	/**
	 * Shared by the JList and the handler; firing an object change for a session makes the list
	 * redraw that session's row.
	 */
	private static ObjectChangesSupport changes;
	
	/**
	 * Action otwierająca listę sesji lub, gdy nie ma żadnej sesji,
	 * okno nowego połączenia
	 *
	 */
	public static class SessionAction extends ExtendedAction implements SessionListener {
		/**
		 * Session whose state the action's icon reflects; while it is null, getIconForSession
		 * gives the unplugged icon.
		 */
		private Session session = null;
		public SessionAction() {
			super(
					new Property(Action.NAME,					Language.getText("sessions.title")),
					new Property(Action.SHORT_DESCRIPTION,		Language.getText("sessions.description")),
					new Property(Action.SMALL_ICON,				ResourceManager.getIcon("small/unplug.gif")),
					new Property(Action.ACCELERATOR_KEY,		KeyStroke.getKeyStroke(KeyEvent.VK_9, InputEvent.ALT_DOWN_MASK))
			);
		}
		/**
		 * Expects the event source to be a Component, usually the button or menu item that
		 * triggered the action. If the converted screen point is (200, 40) and the owner is 24
		 * pixels high, the window is placed at (200, 64), just below the owner.
		 */
		public void actionPerformed(ActionEvent e) {
			// Reads the shared sessionList, so the action must come from getSessionsAction, which
			// builds the list first. An empty list means WorkspaceManager has reported no
			// sessions, so the user goes straight to the new-connection window.
			if (sessionList.getModel().getSize() != 0) {
				Component owner = (Component)e.getSource();
				Point location = owner.getLocation();
				SwingUtilities.convertPointToScreen(location, owner);
				showConnectionsDialog(location.x, location.y + owner.getHeight());
			} else {
				showNewConnectionDialog();
			}
		}
		/**
		 * The icon is recomputed from the bound session on each event, whichever session the event
		 * names.
		 */
		private void updateSessionsActionIcon() {
			putProperty(new Property(Action.SMALL_ICON, SessionsPane.getIconForSession(session)));
		}
		/**
		 * All four SessionListener callbacks run the same icon refresh.
		 */
		public void sessionStarted(CommonsSession project) {updateSessionsActionIcon();}
		public void sessionFinished(CommonsSession project) {updateSessionsActionIcon();}
		public void connectionEstablished(CommonsSession project) {updateSessionsActionIcon();}
		public void connectionLost(CommonsSession project, Exception cause) {updateSessionsActionIcon();}
		/**
		 * The assertion expects each action to be bound at most once. Registering as a listener
		 * keeps the icon current on later events, and the direct refresh covers the state the
		 * session is in now.
		 */
		public void setSession(Session session) {
			assert(this.session == null);
			this.session = session;
			if (session != null) session.addSessionListener(this);
			updateSessionsActionIcon();
		}
	}
	
	/**
	 * Action do wyświetlania listy sesji. Zwraca nową instancję przy każdym wywołaniu
	 * @return Nowa instancja akcji
	 */
	public static SessionAction getSessionsAction() {
		// Each call returns a new action, but every action shares the same static list and
		// windows.
		if (sessions == null) initialize();
		return new SessionAction();
	}
	
	/**
	 * Checks run in this order: no session or not connected gives the unplugged icon, a connected
	 * session with an error gives the caution icon, and otherwise the plug icon. A disconnected
	 * session with an error therefore still shows as unplugged.
	 */
	private static Icon getIconForSession(Session session) {
		if (session == null) return ResourceManager.getIcon("small/unplug.gif");
		if (!session.isConnected()) return ResourceManager.getIcon("small/unplug.gif");
		if (session.getConnectionError() != null) return ResourceManager.getIcon("small/caution.gif");
		return ResourceManager.getIcon("small/plug.gif");
	}
	
	/**
	 * Inicjalizacja
	 */
	private static void initialize() {
		// The renderer draws each row from the slots of sessionContent.
		ListCellRenderer renderer = SwingModels.createListRenderer(new ObjectContentModel[] {sessionContent});
		sessions = new StaticSetModel<CommonsSession>(Spaces.javaClass(CommonsSession.class));
		// Rows are sorted in ascending order by the "title" slot, which is the session's getName.
		ObjectListModel<CommonsSession> list = new SetBasedListModel<CommonsSession>(sessions, (ObjectFunctionModel) sessionContent.extractSlot("title"), Comparators.default_ascending);
		// changes is assigned here and kept in a static field so the handler can fire row updates
		// later.
		sessionList = new CommonList(SwingModels.createList(list, changes = new ObjectChangesSupport()));
		sessionList.setCellRenderer(renderer);
		// Joins the list view, the list model and the session set, so selection works in terms of
		// session objects.
		sessionSelector = new ListSelector(
				sessionList, sessionList, list, sessions 
		);
		// A single instance acts as the mouse, selection, workspace and per-session listener.
		class ActionHandler extends MouseAdapter implements SelectedObjectListener, WorkspaceListener, SessionListener {
			// SelectedObjectListener
			// Reaguje na wybór obiektu w ListSelectorze
			public void selectedObjectChanged(Object previous, Object next) {
				// Keeps the connections window on top while the active context changes, then
				// brings it to the front and clears the flag. The null checks allow a selection to
				// happen before the window exists.
				if (connectionsDialog != null) connectionsDialog.setAlwaysOnTop(true);
				WorkspaceManager.setActiveContext((CommonsSession)next);
				if (connectionsDialog != null) {connectionsDialog.toFront(); connectionsDialog.setAlwaysOnTop(false);}
			}
			
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// A left double-click hides the window. The first click of the pair has
					// already made the session active through the selector.
					if (e.getClickCount() == 2) {
						connectionsDialog.setAlwaysOnTop(false);
						connectionsDialog.setVisible(false);
					}
				}
			}
			
			// WorkspaceListener
			public void sessionAdded(CommonsSession context) {
				// Subscribes to each added session so that its later state changes redraw its row;
				// sessionRemoved undoes both steps.
				sessions.addObject(context);
				context.addSessionListener(this);
			}
			
			public void sessionRemoved(CommonsSession context) {
				sessions.removeObject(context);
				context.removeSessionListener(this);
			}
			
			/**
			 * Both the old and the new row are redrawn, and the selector is moved to the new
			 * active session so the list selection matches the workspace.
			 */
			public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
				if (oldContext != null) changes.fireObjectChanged(oldContext);
				if (newContext != null) changes.fireObjectChanged(newContext);
				sessionSelector.setSelectedItem(newContext);
			}
			
			// SessionListener
			public void sessionStarted(CommonsSession project) {changes.fireObjectChanged(project);}
			public void sessionFinished(CommonsSession project) {changes.fireObjectChanged(project);}
			public void connectionEstablished(CommonsSession project) {changes.fireObjectChanged(project);}
			public void connectionLost(CommonsSession project, Exception cause) {changes.fireObjectChanged(project);}
		}
		// One handler is registered with three sources: list mouse events, selector changes and
		// workspace events.
		ActionHandler handler = new ActionHandler();
		sessionList.addMouseListener(handler);
		sessionSelector.addObjectSelectionListener(handler);
		WorkspaceManager.addWorkspaceListener(handler);
	}
	
	// ----------------------------------------------------------------------------------------
	// Model zawartości bazowanej na obiektowych modelach zawartości
	// ----------------------------------------------------------------------------------------
	
	final private static DefaultContentModel<Session> sessionContent = sessionContent();
	
	/**
	 * Defines the slots shown for each row: "title" from getName, "icon" for the connection state,
	 * "flag" showing a key icon when isAdminUser is true and null otherwise, and "hint" with the
	 * connection error text.
	 */
	private static DefaultContentModel<Session> sessionContent() {
		DefaultContentModel<Session> content = new DefaultContentModel<Session>(Spaces.javaClass(Session.class));
		// Title
		content.add("title",	new BeanFunction<>(Session.class, "getName")
		);
		
		// Connection state icon
		content.add("icon",
			new StaticFunction<Session,Icon>(
					Spaces.javaClass(Session.class),
					Spaces.javaClass(Icon.class)) {
				// Uses the same rules as the action icon, so the rows and the toolbar action show
				// the same state.
				public Icon getResult(Session object) {
					return getIconForSession(object);
				}
			}
		);
		
		// Flag
		content.add("flag",
				(ObjectFunctionModel) new ChoiceFunction(
						new BeanFunction<>(Session.class, "isAdminUser"),
						(ObjectFunctionModel) new FixedFunction(ResourceManager.getIcon("cool/key.gif")),
						(ObjectFunctionModel) new FixedFunction(null, Spaces.javaClass(Icon.class))
				)
		);
		
		// Hint (pokazywanie szczegółów błędu połączenia)
		content.add("hint",
				new StaticFunction<Session,String>(
						Spaces.javaClass(Session.class),
						Spaces.javaClass(String.class)) {
					public String getResult(Session object) {
						// Gives null when there is no error, so no hint is shown; otherwise the
						// root cause found by BugReport is turned into a message.
						Exception error = object.getConnectionError();
						if (error == null) return null;
						return ErrorTranslator.getErrorMessage(BugReport.getSourceCause(error));
					}
				}
		);
		return content;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Popup handling...
	// ------------------------------------------------------------------------------------------------------------------

	private static void setupPopupMenu(ListSelector selector) {
		// A menu is requested for each object when the popup opens, so its choice follows the
		// session's current connection state.
		selector.setPopupHandler(new SelectorPopupHandler() {
			public JPopupMenu createMenuForObject(Object object) {
				return getMenuForObject(object);
			}
		});
	}
	
	/**
	 * Dobierz popup menu dla obiektu Session. Jeżeli sesja nie jest na razie połączona,
	 * przedstawia menu rozłączonej sesji. Jeżeli jest połączona, to połączonej.
	 * @param object Session do wybrania popupu
	 * @return Popup
	 */
	private static JPopupMenu getMenuForObject(Object object) {
		// Any other object, including null, gets no menu.
		if (object instanceof CommonsSession) {
			return (((Session)object).isConnected()) ? connectedMenu() : disconnectedMenu();
		}
		return null;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Connected menu
	// ------------------------------------------------------------------------------------------------------------------
	
	private static JPopupMenu connectedMenu = null;
	
	/**
	 * Built once. Its actions act on the selector's current item, not on the object the menu was
	 * opened for.
	 */
	private static JPopupMenu connectedMenu() {
		if (connectedMenu == null) {
			connectedMenu = new JPopupMenu();
			Action disconnectAction = new ExtendedAction(
					Language.getText("sessions.disconnect"),
					new Property("MenuItemIcon",		ResourceManager.getIcon("small/unplug.gif")),
					new Property(Action.SMALL_ICON,			ResourceManager.getIcon("small/unplug.gif"))
			) {
				public void actionPerformed(ActionEvent e) {
					Object selection = sessionSelector.getSelectedItem();
					// The confirmation is shown with sessionList as its parent component, and
					// nothing happens when no item is selected.
					if (selection != null) Application.closeSessionWithConfirm(sessionList, (Session)selection);
				}
			};
			// The disconnect item is disabled while nothing is selected.
			ActionBuilder.enableWhenItemSelected(sessionSelector, disconnectAction);
			connectedMenu.add(GUIUtils.createMenuItem(disconnectAction));
			connectedMenu.addSeparator();
			// Each generic item gets a label, an icon path, sessionSelector and a static method
			// invocation on UserManager or FavoriteSessionsPane.
			connectedMenu.add(GUIUtils.createMenuItem(
					ActionBuilder.action_generic(
							Language.getText("sessions.change-password"),
							"cool/key.gif",
							sessionSelector,
							new StaticInvocation(UserManager.class, "changePassword")
					)
			));
			connectedMenu.add(GUIUtils.createMenuItem(
					ActionBuilder.action_generic(
							Language.getText("sessions.your-account.action-title"),
							"cool/roles.gif",
							sessionSelector,
							new StaticInvocation(UserManager.class, "yourAccount")
					)
			));
			connectedMenu.addSeparator();
			connectedMenu.add(GUIUtils.createMenuItem(
					ActionBuilder.action_generic(
							Language.getText("sessions.add-to-favorites"),
							"small/favorite-add.gif",
							sessionSelector,
							new StaticInvocation(FavoriteSessionsPane.class, "addToFavorites")
					)
			));
		}
		return connectedMenu;
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Disconnected menu
	// ------------------------------------------------------------------------------------------------------------------
	
	private static JPopupMenu disconnectedMenu = null;
	
	/**
	 * Built once, with a single item that calls startLogon on Session through MethodInvocation2.
	 */
	private static JPopupMenu disconnectedMenu() {
		if (disconnectedMenu == null) {
			disconnectedMenu = new JPopupMenu();
			disconnectedMenu.add(GUIUtils.createMenuItem(
					ActionBuilder.action_generic(
							Language.getText("sessions.open"),
							"small/plug.gif",
							sessionSelector,
							new MethodInvocation2(Session.class, "startLogon")
					)
			));
		}
		return disconnectedMenu;
	}

	
	// ------------------------------------------------------------------------------------------------------------------
	// Okienko z listą sesji
	// ------------------------------------------------------------------------------------------------------------------

	private static JFrame connectionsDialog = null;
	/**
	 * Only the first call uses x and y to place the window; later calls just show it again. Popup
	 * menus are attached here, so they exist only after this window has been built.
	 */
	public static void showConnectionsDialog(int x, int y) {
		if (connectionsDialog == null) {
			connectionsDialog = new JFrame(Language.getText("sessions.frame-title"));

			// Utwórz popupmenu
			setupPopupMenu(sessionSelector);
			
			// Przyciski: nowe połączenie i zamknij
			JButton newConnection = new JButton(action_newConnection);
			JButton closeButton = new JButton(CommonsLanguage.getText("generics.close"));
			JPanel gridButtons = new JPanel(new GridLayout(1, 2, 6, 0));
			gridButtons.add(newConnection);
			gridButtons.add(closeButton);
			
			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(gridButtons, BorderLayout.EAST);
			buttonsPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
			JPanel pane = new JPanel(new BorderLayout());
			pane.add(new JScrollPane(sessionList), BorderLayout.CENTER);
			pane.add(buttonsPanel, BorderLayout.SOUTH);
			pane.setBorder(Borders.empty6Pixels);
			connectionsDialog.getContentPane().add(pane);
			// The window is packed before it is moved, so adjustOnScreen works with its real size
			// when fitting it to the screen.
			connectionsDialog.pack();
			connectionsDialog.setLocation(x, y);
			GUIUtils.adjustOnScreen(connectionsDialog);
			connectionsDialog.validate();
			// Close only hides the window, so it can be reused.
			closeButton.addActionListener(new GenericActionListener(connectionsDialog, "hide"));
		}
		// Runs on every call, showing the existing or newly built window.
		Utils.ensureVisibility(connectionsDialog);
	}
	
	/**
	 * A static field, so it is created when the class is initialized. It backs the "new
	 * connection" button in the connections window.
	 */
	private static Action action_newConnection = new GenericAction(
				new Property(Action.NAME, Language.getText("sessions.new-session.action-title")),
				new StaticInvocation(SessionsPane.class, "showNewConnectionDialog")
		);

	private static JFrame newConnectionDialog = null;
	/**
	 * Built once, with tabs from FavoriteSessionsPane and ServerInstancesPane.
	 */
	public static void showNewConnectionDialog() {
		if (newConnectionDialog == null) {
			newConnectionDialog = new JFrame(Language.getText("sessions.new-session.frame-title"));

			JTabbedPane tabs = new JTabbedPane();
			tabs.add(Language.getText("sessions.favorites.tab-title"),					FavoriteSessionsPane.getPane());
			tabs.add(Language.getText("sessions.servers.tab-title"),						ServerInstancesPane.getPane());
			
			JButton cancelButton = new JButton(CommonsLanguage.getText("generics.cancel"));
			
			JPanel buttonsPanel = new JPanel(new BorderLayout());
			buttonsPanel.add(cancelButton, BorderLayout.EAST);
			buttonsPanel.setBorder(new EmptyBorder(6, 0, 0, 0));
			
			JPanel pane = new JPanel(new BorderLayout());
			pane.add(tabs, BorderLayout.CENTER);
			pane.add(buttonsPanel, BorderLayout.SOUTH);
			pane.setBorder(Borders.empty6Pixels);
			newConnectionDialog.getContentPane().add(pane);
			
			// Links the window to the global configuration entry
			// "application.new-connection.frame".
			Home.getGlobalConfiguration().connect(newConnectionDialog, "application.new-connection.frame");
			
			// Hides the window when any session is added, whichever tab started it, and when
			// Cancel is pressed. It is registered only once because it sits inside the null check.
			class Handler implements WorkspaceListener, ActionListener {
				public void sessionAdded(CommonsSession context) {
					newConnectionDialog.setVisible(false);
				}
				
				public void sessionRemoved(CommonsSession context) {}
				public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {}
				
				public void actionPerformed(ActionEvent e) {
					newConnectionDialog.setVisible(false);
				}
			}
			
			Handler handler = new Handler();
			WorkspaceManager.addWorkspaceListener(handler);
			cancelButton.addActionListener(handler);
		}
		// Shows the window on every call, whether it was just built or already existed.
		Utils.ensureVisibility(newConnectionDialog);
	}

}

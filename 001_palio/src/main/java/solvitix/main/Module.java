/*
 * Base of a main-window module: a subclass must supply its content pane and may override the menu
 * bar, tool bar and focus hooks, whose defaults return null or do nothing. The session and a
 * Disposables holder are protected for subclasses, and the id and title are fixed at construction.
 */
package solvitix.main;

import java.awt.Component;
import java.awt.Container;

import solvitix.project.Session;

import torn.util.Disposables;

/** A module of the main window: its content, and optionally its menus and tool bar. */
public abstract class Module {
	protected Session session;
	protected Disposables disposables = new Disposables();
	private final String id;
	private final String title;

	public Module(Session session, String id, String title) {
		this.session = session;
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public MainFrame getFrame() {
		return MainFrame.getFrame(session);
	}

	public abstract Container createContentPane();

	public Component[] createMenuBar() {
		return null;
	}

	public Component createToolBar() {
		return null;
	}

	public void requestFocus() {
	}

	public Session getSession() {
		return session;
	}
}

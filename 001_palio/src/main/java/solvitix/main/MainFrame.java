/*
 * Keeps one top-level window per workspace session in a static map keyed by session, where the
 * null key holds a window not yet bound to any session. installFrameHandler registers a workspace
 * listener. When a session becomes active, the listener shows that session's window, or binds the
 * sessionless window (or a new one) to it and builds its menu bar. activateModule then swaps a
 * module's menus into that bar and places the module's component on a desktop that tiles a
 * background icon. close() disposes the sessionless window, or asks before closing a bound
 * session, and exits the application once the map is empty.
 */
package solvitix.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

import solvitix.Application;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.util.ResourceManager;

public class MainFrame extends CommonFrame {

    /**
     * Holds the session this window is bound to; close() treats a null session here as the
     * sessionless window.
     */
    private final ApplicationMenu applicationMenu = new ApplicationMenu();

    private DesktopBackground desktop;


    /**
     * Private, so windows come only from startEmptyFrame and the workspace listener. The 800 by
     * 600 size is set before maximizing, and closing through the window system does nothing by
     * itself, leaving shutdown to close().
     */
    private MainFrame() {
        super(Home.getApplicationTitle());

        desktop = new DesktopBackground();
        setContentPane(Swing.borderVertical(
            0, applicationMenu,
            desktop, null));

        setSize(800,600);
        validate();

        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    }


    // Module management

    private Component[] lastMenu = null;


    /**
     * The window must already be bound to a session, because the title reads its name. The
     * previous module's menus are removed and the new ones are inserted three places from the end.
     * With the listener's four-item bar (application menu, jump-to menu, glue, help), the first
     * new menu goes to index 4 - 3 = 1. The bar then holds 5 items, so the next menu goes to index
     * 2, and module menus keep their order. A null array only removes the old menus.
     */
    public void activateModule(String moduleTitle, Component frame, Component[] menu) {
        setTitle(Home.getApplicationTitle() + " [" + applicationMenu.getSession().getName() + "] - " + moduleTitle);
        JMenuBar menuBar = getJMenuBar();

        if (lastMenu != null)
            for (Component component : lastMenu) menuBar.remove(component);
        lastMenu = menu;
        if (lastMenu != null)
            for (Component component : lastMenu) menuBar.add(component, menuBar.getComponentCount() - 3);
        menuBar.validate();
        menuBar.repaint();

        desktop.setFrame(frame);
        desktop.validate();
        desktop.repaint();
    }


    private static final class DesktopBackground extends JComponent {

        private final Icon icon;
        private final int iconWidth;
        private final int iconHeight;
        private Component frame;


        public DesktopBackground() {
            this.icon = ResourceManager.getIcon("background/lines.gif");
            this.iconWidth = icon.getIconWidth();
            this.iconHeight = icon.getIconHeight();

            setBackground(Color.white);
            setDoubleBuffered(false);
        }


        public void paintComponent(Graphics g) {
            Rectangle clip = g.getClipBounds();

            // Start and end are rounded down to whole tiles. With iconWidth 32 and a clip from x
            // 50 to 150, start_x is 32 and end_x is 128, so tiles are painted at 32, 64, 96 and
            // 128, and the last one covers up to 160.
            int start_x = clip.x - clip.x % iconWidth;
            int start_y = clip.y - clip.y % iconHeight;

            int end_x = (clip.x + clip.width) - (clip.x + clip.width) % iconWidth;
            int end_y = (clip.y + clip.height) - (clip.y + clip.height) % iconHeight;

            for (int x = start_x; x <= end_x; x += iconWidth)
                for (int y = start_y; y <= end_y; y += iconHeight)
                    icon.paintIcon(this, g, x, y);
        }


        public void doLayout() {
            if (frame != null) frame.setBounds(0, 0, getWidth(), getHeight());
        }


        /**
         * Returning true stops revalidation requested from inside the module at this component
         * instead of the whole window.
         */
        public boolean isValidateRoot() {
            return true;
        }


        /**
         * removeAll first, so the desktop holds at most one module component; the previous one is
         * only detached.
         */
        public void setFrame(Component frame) {
            removeAll();
            this.frame = frame;
            add(frame);
        }


        public boolean isOpaque() {
            return true;
        }

    }


    // Main frame management

    private static HashMap<CommonsSession, MainFrame> frames = new HashMap<CommonsSession, MainFrame>();


    public static MainFrame getFrame(CommonsSession session) {
        return frames.get(session);
    }


    public static void installFrameHandler() {
        class MainFrameHandler implements WorkspaceListener {

            public void sessionAdded(CommonsSession context) {
            }


            public void sessionRemoved(CommonsSession context) {
                MainFrame frame = frames.get(context);
                frame.dispose();
                frames.remove(context);
            }


            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
                if (newContext == null) return;

                MainFrame frame = frames.get(newContext);
                if (frame != null) {
                    Utils.ensureVisibility(frame); // it keeps the menus and title of the module it shows
                    return;
                }

                // The sessionless window becomes the first activated session's window, so no
                // second window opens; only when none is waiting is a new one made.
                frame = frames.remove(null);
                if (frame == null) frame = new MainFrame();
                frames.put(newContext, frame);

                frame.applicationMenu.setSession((Session)newContext);
                frame.setTitle(Home.getApplicationTitle() + " [" + newContext.getName() + "]");

                // This order lets activateModule insert module menus after the application menu
                // and before the last three items; the glue pushes the help menu to the far edge.
                JMenuBar menuBar = new JMenuBar();
                menuBar.add(CommonActions.createAppMenu(newContext));
                menuBar.add(Navigation.createJumpToMenu((Session)newContext));
                menuBar.add(Box.createHorizontalGlue());
                menuBar.add(CommonActions.createHelpMenu());
                frame.setJMenuBar(menuBar);

                frame.setVisible(true);
            }

        }

        WorkspaceManager.addWorkspaceListener(new MainFrameHandler());
    }


    public static void startEmptyFrame() {
        MainFrame emptyFrame = new MainFrame();
        frames.put(null, emptyFrame);
        emptyFrame.setVisible(true);
    }


    /**
     * Only the sessionless branch edits the map directly; entries for sessions are removed in
     * sessionRemoved. The empty-map exit check runs in both branches, even when the user declines
     * the confirmation.
     */
    public void close() {
        Session session = applicationMenu.getSession();

        if (session == null) {
            dispose();
            frames.remove(null);

        } else {
            if (Messages.confirm(null, Language.getText("app.confirm-close")))
                WorkspaceManager.closeSession(applicationMenu.getSession());
        }

        if (frames.isEmpty()) Application.exit();
    }

}

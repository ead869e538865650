/*
 * Builds a lazily created Swing panel that lists favorite session sources sorted by title and
 * keeps them in user preferences. All state is static. The tree model, selector, pane and popup
 * menu come into being on the first call to getPane, addToFavorites or dropFavorite, each of which
 * runs initialize while pane is still null. Favorites are read once from a single pipe-separated
 * preference string and rewritten in full after every add or remove. A double-click or the popup's
 * open item passes the chosen source to Application.startLogon.
 */
package solvitix.modules.start;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import solvitix.Application;
import solvitix.gui.BeanFunction;
import solvitix.gui.MenuFactory;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionSource;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.dynamic.StaticInvocation;
import torn.gui.GUIUtils;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Sorters;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;
import torn.omea.gui.selectors.SelectorPopupHandler;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

public class FavoriteSessionsPane
{
    private static StaticTreeModel sessions;
    private static TreeSelector selector;
    private static Component pane;

    public static Component getPane()
    {
        if (pane == null)
            initialize();
        return pane;
    }

    private static void initialize()
    {
        // The model sorts children by the content model's title slot. sessionContent and prefs are
        // static fields set during class initialization, so they already exist when this lazy
        // method first runs.
        sessions = new StaticTreeModel(Sorters.function(sessionContent.extractSlot("title")));
        loadSessionsFromPreferences();

        CommonTree jTree = new CommonTree(sessions, null);
        jTree.setRootVisible(false);
        jTree.setShowsRootHandles(false);
        jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[]{sessionContent}));

        // The popup handler only reacts to SessionSource objects; any other node gets no menu and
        // double-clicking it does nothing.
        selector = new TreeSelector(jTree, new JScrollPane(jTree), sessions, null);
        selector.setPopupHandler(new SelectorPopupHandler()
        {
            public JPopupMenu createMenuForObject(Object object)
            {
                if (object instanceof SessionSource)
                    return menu();
                else
                    return null;
            }

            public void performDoubleClick(Object object)
            {
                if (object instanceof SessionSource)
                    Application.startLogon((SessionSource) object);
            }
        });

        // Assigning pane last marks initialization as done, which the null checks in the public
        // methods rely on.
        pane = MenuFactory.appendSmallTopMenu(selector, Language.getText("sessions.favorites.title"), null, null).getPane();
    }

    // ***** MODELS **********************************************************************************************************

    private static final DefaultContentModel<SessionSource> sessionContent = sessionContent();

    private static DefaultContentModel<SessionSource> sessionContent()
    {
        DefaultContentModel<SessionSource> content = new DefaultContentModel<SessionSource>(Spaces.javaClass(SessionSource.class));
        // The title slot reads getName by reflection-style bean access, and addSession also
        // compares names to detect duplicates.
        content.add("title", new BeanFunction<SessionSource, String>(SessionSource.class, "getName"));
        content.add("icon", (ObjectFunctionModel) new FixedFunction(ResourceManager.getIcon("small/favorite.gif")));
        return content;
    }

    // ***** MENU ************************************************************************************************************

    private static JPopupMenu menu = null;

    private static JPopupMenu menu()
    {
        // The menu is built once and reused for every right-click. Its actions act on the
        // selector's current selection and name startLogon and dropFavorite as strings, so
        // renaming either method has to be matched here.
        if (menu == null)
        {
            menu = new JPopupMenu();
            menu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.favorites.open"), "small/plug.gif", selector, new StaticInvocation(Application.class, "startLogon"))));
            menu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.favorites.delete"), "small/favorite-remove.gif", selector, new StaticInvocation(FavoriteSessionsPane.class, "dropFavorite"))));
        }
        return menu;
    }

    /**
     * Only the session's source is stored, not the session itself.
     */
    public static void addToFavorites(CommonsSession session)
    {
        if (pane == null)
            initialize();

        addSession(session.getSource(), true);
    }

    public static void dropFavorite(SessionSource source)
    {
        if (pane == null)
            initialize();
        removeSession(source, true);
    }

    // ***** PREFERENCES HANDLING ********************************************************************************************

    private final static Preferences prefs = Preferences.userRoot().node("solviTix/start");

    private static void loadSessionsFromPreferences()
    {
        // The stored value is a list of entries separated by pipes and is absent until the first
        // save.
        String _sessions = prefs.get("favorite-sessions", null);
        if (_sessions != null && _sessions.length() > 0)
            for (String session : _sessions.split("\\|"))
            {
                // format: login@host:port/instance
                String[] params = session.split("@|:|/", -1);
                int port = (params[2] == null || params[2].length() == 0) ? 5465 : Integer.parseInt(params[2]);
                // Entries read back from preferences are not saved again.
                addSession(new DefaultSessionSource(params[0], null, params[1], port, params[3]), false);
            }
    }

    private static void storeSessionsToPreferences()
    {
        StringBuffer buffer = new StringBuffer(256);
        int s = sessions.getChildCount(ObjectTreeModel.ROOT);
        for (int i = 0; i < s; i++)
        {
            SessionSource source = (SessionSource) sessions.getChild(ObjectTreeModel.ROOT, i);
            if (buffer.length() > 0)
                buffer.append('|');
            // Writes the inverse of the load format. Null fields become empty text, and the
            // default port 5465 is left blank so that loading restores it.
            buffer
                .append(empty(source.getDefaultLogin()))
                .append('@')
                .append(empty(source.getHost()))
                .append(':')
                .append(5465 == source.getPort() ? "" : Integer.toString(source.getPort()))
                .append('/').append(empty(source.getInstance()));
        }
        // Overwrites the whole stored list with the model's current contents.
        prefs.put("favorite-sessions", buffer.toString());
    }

    private static void addSession(SessionSource source, boolean savePreferences)
    {
        int s = sessions.getChildCount(ObjectTreeModel.ROOT);
        for (int i = 0; i < s; i++)
        {
            SessionSource _source = (SessionSource) sessions.getChild(ObjectTreeModel.ROOT, i);
            // Duplicates are judged by name alone. The existing entry is selected, a warning is
            // shown, and neither the model nor the preferences change.
            if (_source.getName().equals(source.getName()))
            {
                selector.setSelectedItem(_source);
                Messages.showWarningMessage(getPane(), Language.getText("sessions.favorites.already-exists"));
                return;
            }
        }
        sessions.addChild(ObjectTreeModel.ROOT, source);
        if (savePreferences)
            storeSessionsToPreferences();
    }

    private static void removeSession(SessionSource source, boolean savePreferences)
    {
        // The model is updated before the remaining entries are written back.
        sessions.remove(source);
        if (savePreferences)
            storeSessionsToPreferences();
    }

    /**
     * Maps null to an empty string so that missing fields serialize as blanks.
     */
    private static String empty(String text)
    {
        return text == null ? "" : text;
    }
}

/*
 * Shows a tree of server addresses and the named instances each one reports, and lets the user
 * add, remove, refresh and connect to them. The server list is kept in user preferences as a
 * '|'-separated string, and is loaded once when the pane is first built. The first time a server's
 * child count is asked for, a background call runs. It asks the server for its version and then
 * for its instance names, and applies both to the shared tree model on the GUI side. All state is
 * static and is created in initialize, so getPane must run before any of the menu, double-click or
 * management entry points.
 */
package solvitix.modules.start;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.TreePath;

import solvitix.Application;
import solvitix.gui.BeanFunction;
import solvitix.gui.MenuFactory;
import solvitix.project.AnonymousConnector;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.gui.StandardFormFrame;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.services.ServiceCenter;

import torn.dynamic.Factory;
import torn.dynamic.StaticInvocation;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidators;
import torn.gui.form.Form;
import torn.gui.form.StandardForm;
import torn.gui.frame.WindowPopupManager;
import torn.gui.frame.WindowPopupProxy;
import torn.omea.framework.errors.OmeaException;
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
import torn.omea.gui.sorters.ObjectSorter;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.utils.BackgroundProcess;
import torn.util.ResourceManager;
import torn.util.TextUtils;

public class ServerInstancesPane
{
    /**
     * Shared tree model whose root children are PalioServer objects and whose server children are
     * PalioInstance objects; it is null until initialize runs.
     */
    private static StaticTreeModel servers;
    private static TreeSelector selector;
    private static Component pane;
    private static JTree jTree;

    /**
     * Builds the pane lazily on the first call, and later calls return the same component.
     */
    public static Component getPane()
    {
        if (pane == null)
            initialize();
        return pane;
    }

    private static void initialize()
    {
        // The sorter is built from the title slots of both content models, so nodes are ordered by
        // the text the renderer shows.
        servers = new ServerInstances(
            Sorters.layeres(new ObjectSorter[]{
                Sorters.function(serverContent.extractSlot("title")),
                Sorters.function(instanceContent.extractSlot("title"))
            })
        );

        // Loading must follow creation of servers because addServer reads and fills it, and passes
        // false so the list just read is not written straight back.
        loadServersFromPreferences();

        jTree = new CommonTree(servers, null);
        jTree.setShowsRootHandles(true);
        // With the root hidden and root handles shown, servers appear as top-level nodes that can
        // be expanded.
        jTree.setRootVisible(false);
        jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[]{serverContent, instanceContent}));

        selector = new TreeSelector(jTree, new JScrollPane(jTree), servers, null);
        selector.setAutoSelectionEnabled(false);
        selector.setPopupHandler(new SelectorPopupHandler()
        {
            // Picks a popup by node type; nodes of any other type get no menu.
            public JPopupMenu createMenuForObject(Object object)
            {
                if (object instanceof PalioServer)
                    return serverMenu();
                else if (object instanceof PalioInstance)
                    return instanceMenu();
                else
                    return null;
            }

            public void performDoubleClick(Object object)
            {
                // Connects using the selector's current selection rather than the clicked object,
                // so both must refer to the same instance.
                if (object instanceof PalioInstance)
                    instance_connect();
            }
        });

        pane = MenuFactory.appendSmallTopMenu(selector,
            Language.getText("sessions.servers.title"), new Object[]{action_addServer, action_removeServer}, null).getPane();
    }

    // ***** TREE ************************************************************************************************************

    public static class PalioInstance
    {
        /**
         * Owning server, whose host and port are combined with this instance name when a session
         * is opened.
         */
        private final PalioServer server;
        private final String name;

        public PalioInstance(PalioServer server, String name)
        {
            this.server = server;
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public void startLogon()
        {
            Application.openSession(
                server.host,
                server.port,
                name
            );
        }
    }

    /**
     * Static initialisers run at class load, so this model and serverContent exist before
     * initialize builds the sorter and renderer from them.
     */
    private static final DefaultContentModel<PalioInstance> instanceContent = instanceContent();

    private static DefaultContentModel<PalioInstance> instanceContent()
    {
        DefaultContentModel<PalioInstance> content = new DefaultContentModel<PalioInstance>(Spaces.javaClass(PalioInstance.class));
        content.add("title", new BeanFunction<PalioInstance, String>(PalioInstance.class, "getName"));
        return content;
    }

    // ***** INSTANCE MENU ***************************************************************************************************

    private static JPopupMenu instanceMenu = null;

    /**
     * The menu is created on first use and then reused for every instance node.
     */
    private static JPopupMenu instanceMenu()
    {
        if (instanceMenu == null)
        {
            instanceMenu = new JPopupMenu();
            instanceMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.servers.connect-instance"), "small/plug.gif", new StaticInvocation(ServerInstancesPane.class, "instance_connect"))));
        }
        return instanceMenu;
    }

    /**
     * Assumes the selection is a PalioInstance; it is reached from the instance menu and from a
     * double-click on an instance.
     */
    public static void instance_connect()
    {
        ((PalioInstance) selector.getSelectedItem()).startLogon();
    }

    // ***** SERVER MODEL ****************************************************************************************************

    public static class PalioServer
    {
        private final String host;
        private final int port;
        /**
         * Null until the first reply from update arrives; while it is null or empty, getName shows
         * no version part.
         */
        private String version;

        /**
         * Set by any call to update, so updateIfNever starts at most one automatic fetch per
         * server object.
         */
        private boolean anytimeStarted = false;
        /**
         * Most recent fetch, cancelled before a new one starts so only one fetch per server
         * delivers results.
         */
        private BackgroundProcess lastProcess = null;

        public String getVersion()
        {
            return version;
        }

        public PalioServer(String host, int port)
        {
            this.host = host;
            this.port = port;
        }

        /**
         * Port 5465 is left out of the name, as it is in storage. For example, host alpha, port
         * 6000 and version 3.1 give "alpha:6000 (3.1)", while alpha on 5465 with no version gives
         * "alpha".
         */
        public String getName()
        {
            StringBuffer buffer = new StringBuffer(64);
            buffer.append(host);
            if (5465 != port)
                buffer.append(':').append(port);
            if (version != null && version.length() > 0)
                buffer
                    .append(' ')
                    .append('(')
                    .append(version)
                    .append(')');

            return buffer.toString();
        }

        public void updateIfNever()
        {
            if (!anytimeStarted)
                update();
        }

        /**
         * Runs for the automatic first load and for a manual refresh from the server menu.
         */
        public void update()
        {
            anytimeStarted = true;
            if (lastProcess != null)
                lastProcess.cancel();

            lastProcess = new MonitoredBackgroundProcess(
                "Asking for server's instance list",
                false, selector.getPane(),
                Language.getText("sessions.servers.update-please-wait")
            )
            {
                public void performProcess() throws BackgroundProcess.CanceledException
                {
                    try
                    {
                        // The nested finally blocks finish the call and then shut the client down,
                        // even when a request throws.
                        Client client = AnonymousConnector.anonymousClient(host, port);
                        try
                        {
                            // Both requests go over one call in a fixed order: version first, then
                            // the instance list.
                            Call call = client.newCall("palio.commons");
                            try
                            {
                                call.say(ServiceCenter.COMMONS_VERSION);
                                final String version = (String) call.listenTo();
                                // The field write and model refresh are passed to
                                // executeGUI_ifNotCancelled, so the tree model is changed from
                                // that runnable rather than from the worker code.
                                executeGUI_ifNotCancelled(new Runnable()
                                {
                                    public void run()
                                    {
                                        PalioServer.this.version = version;
                                        servers.refreshObject(PalioServer.this);
                                    }
                                });

                                // Checking between the two requests lets a cancelled fetch stop
                                // before asking for the instance list.
                                if (isCanceled())
                                    throw new CanceledException();

                                call.say(ServiceCenter.COMMONS_INSTANCES);
                                final String[] instances = (String[]) call.listenTo();

                                executeGUI_ifNotCancelled(new Runnable()
                                {
                                    public void run()
                                    {
                                        // Replaces the old children instead of appending, so a
                                        // refresh with fewer names drops the missing ones.
                                        servers.removeChildren(PalioServer.this);
                                        for (String instance : instances)
                                            servers.addChild(PalioServer.this, new PalioInstance(PalioServer.this, instance));
                                        // Collapsing and then expanding the root-to-server path
                                        // makes the tree show the newly added children.
                                        TreePath path = new TreePath(new Object[]{ObjectTreeModel.ROOT, PalioServer.this});
                                        jTree.collapsePath(path);
                                        jTree.expandPath(path);
                                    }
                                });
                            }
                            finally
                            {
                                client.finishCall(call);
                            }
                        }
                        finally
                        {
                            client.shutdown();
                        }
                    }
                    catch (final OmeaException e)
                    {
                        executeGUI_ifNotCancelled(new Runnable()
                        {
                            public void run()
                            {
                                Messages.showErrorMessage(e);
                            }
                        });
                    }
                }
            };

            lastProcess.start();
        }

        /**
         * Overload used by addServer to find duplicates: servers match on host and port, and the
         * version is ignored.
         */
        public boolean equals(PalioServer anotherServer)
        {
            return host.equals(anotherServer.host) && port == anotherServer.port;
        }
    }

    private static final DefaultContentModel<PalioServer> serverContent = createServerContent();

    private static DefaultContentModel<PalioServer> createServerContent()
    {
        DefaultContentModel<PalioServer> content = new DefaultContentModel<PalioServer>(Spaces.javaClass(PalioServer.class));
        content.add("title", new BeanFunction<PalioServer, String>(PalioServer.class, "getName"));
        // Every server node gets the same fixed icon.
        content.add("icon", (ObjectFunctionModel) new FixedFunction(ResourceManager.getIcon("cool/green-dot.gif")));
        return content;
    }

    // ***** SERVER MENU *****************************************************************************************************

    private static JPopupMenu serverMenu = null;

    /**
     * Built once and reused, like the instance menu.
     */
    private static JPopupMenu serverMenu()
    {
        if (serverMenu == null)
        {
            serverMenu = new JPopupMenu();
            serverMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.servers.update"), "cool/refresh.gif", new StaticInvocation(ServerInstancesPane.class, "server_updateData"))));
        }
        return serverMenu;
    }

    /**
     * Refreshes the selected server even if it was loaded before; a fetch still running for it is
     * cancelled by update.
     */
    public static void server_updateData()
    {
        ((PalioServer) selector.getSelectedItem()).update();
    }

    // ***** SERVER MANAGEMENT ***********************************************************************************************

    private final static Action action_addServer = ActionBuilder.action_generic(Language.getText("sessions.servers.add"), "cool/plus.gif", new StaticInvocation(ServerInstancesPane.class, "createServer"));
    private final static Action action_removeServer = ActionBuilder.action_generic(Language.getText("sessions.servers.delete"), "cool/minus.gif", new StaticInvocation(ServerInstancesPane.class, "deleteServer"));
    /**
     * Creates the add-server window through this factory on demand, and the proxy pops up that
     * window each time createServer runs.
     */
    private final static WindowPopupProxy createServerFrameProxy = WindowPopupManager.reuseOneWindow(new Factory()
    {
        public Object createObject()
        {
            return new CreateServerFrame(selector.getPane());
        }
    });

    public static void createServer()
    {
        createServerFrameProxy.popupWindow();
    }

    /**
     * With nothing selected this does nothing; with an instance selected, the instance's whole
     * server is removed and the preferences are rewritten.
     */
    public static void deleteServer()
    {
        Object selected = selector.getSelectedItem();
        if (selected == null)
            return;

        if (selected instanceof PalioServer)
            removeServer((PalioServer) selected, true);
        else if (selected instanceof PalioInstance)
            removeServer(((PalioInstance) selected).server, true);
    }

    private static class CreateServerFrame extends StandardFormFrame
    {
        public CreateServerFrame(Component parent)
        {
            super(Language.getText("sessions.servers.add-title"), 75);
            setModal(true);
            setParentFrameFromComponent(parent);
            setupFrame();
            pack();
            // When the tree sits in a scroll viewport, the window is centred on the viewport
            // rather than on the tree itself.
            if (parent.getParent() instanceof JViewport)
                parent = parent.getParent();
            GUIUtils.centerOn(this, parent);
        }

        /**
         * Host must not be null; port starts at 5465, the same value used elsewhere when no port
         * is given.
         */
        protected Form createForm()
        {
            StandardForm form = new StandardForm();
            form.addStringField("host", Language.getText("sessions.servers.host"), 2);
            form.addNumericField("port", Language.getText("sessions.servers.port"), Integer.class, 8);
            form.addFieldValidator("host", FieldValidators.notNull());
            form.setField("port", 5465);
            form.acceptContents();
            return form;
        }

        /**
         * An empty port falls back to 5465. Because addServer returns an existing entry for a
         * duplicate host and port, the selection then moves to that server and nothing new is
         * stored.
         */
        protected boolean performAction()
        {
            Form form = getForm();
            String host = (String) form.getField("host");
            Integer port = (Integer) form.getField("port");
            selector.setSelectedItem(addServer(host, port != null ? port.intValue() : 5465, true));
            return true;
        }
    }

    // ***** PREFERENCES HANDLING ********************************************************************************************

    private final static Preferences prefs = Preferences.userRoot().node("solviTix/start");

    /**
     * An absent or empty value loads nothing. An entry whose colon is its first or last character
     * shows an error and is skipped, and the loop goes on with the remaining entries.
     */
    private static void loadServersFromPreferences()
    {
        String _servers = prefs.get("servers", null);
        if (_servers != null && _servers.length() > 0)
            for (String server : TextUtils.split(_servers, '|'))
            {
                int indexOfPort = server.indexOf(':');
                if (indexOfPort == -1)
                    addServer(server, 5465, false);
                else if (indexOfPort == 0 || (indexOfPort == server.length() - 1))
                    Messages.showErrorMessage("Server list taken from preferences is corrupted");
                else
                    addServer(
                        server.substring(0, indexOfPort),
                        Integer.parseInt(server.substring(indexOfPort + 1, server.length())),
                        false
                    );
            }
    }

    /**
     * Writes the root children in model order, so servers alpha on 5465 and beta on 6000 become
     * "alpha|beta:6000", and an empty tree stores an empty string.
     */
    private static void storeServersToPreferences()
    {
        StringBuffer buffer = new StringBuffer(256);
        int s = servers.getChildCount(ObjectTreeModel.ROOT);
        for (int i = 0; i < s; i++)
        {
            PalioServer server = (PalioServer) servers.getChild(ObjectTreeModel.ROOT, i);
            if (buffer.length() > 0)
                buffer.append('|');
            buffer.append(server.host);
            if (server.port != 5465)
                buffer.append(':').append(server.port);
        }
        prefs.put("servers", buffer.toString());
    }

    /**
     * A linear scan over root children finds duplicates. A match is returned as is and nothing is
     * saved, which also keeps repeated preference entries from creating duplicate nodes.
     */
    private static PalioServer addServer(String host, int port, boolean savePreferences)
    {
        PalioServer newServer = new PalioServer(host, port);
        int s = servers.getChildCount(ObjectTreeModel.ROOT);
        for (int i = 0; i < s; i++)
        {
            PalioServer existingServer = (PalioServer) servers.getChild(ObjectTreeModel.ROOT, i);
            if (existingServer.equals(newServer))
                return existingServer;
        }

        servers.addChild(ObjectTreeModel.ROOT, newServer);
        if (savePreferences)
            storeServersToPreferences();
        return newServer;
    }

    /**
     * Removes the server node from the model; preferences are rewritten only when requested.
     */
    private static void removeServer(PalioServer server, boolean savePreferences)
    {
        servers.remove(server);
        if (savePreferences)
            storeServersToPreferences();
    }

    // ***** TREE MODEL ******************************************************************************************************

    private static class ServerInstances extends StaticTreeModel
    {
        public ServerInstances(ObjectSorter sorter)
        {
            super(sorter);
        }

        @Override
        public boolean isLeaf(Object parent)
        {
            if (parent instanceof PalioServer)
                return false;
            else
                return super.isLeaf(parent);
        }

        @Override
        public int getChildCount(Object parent)
        {
            // Asking for a server's child count starts its first background fetch. The count
            // returned now covers only the current children, and the fetched instances are added
            // later from the GUI runnable.
            if (parent instanceof PalioServer)
                ((PalioServer) parent).updateIfNever();
            return super.getChildCount(parent);
        }
    }
}

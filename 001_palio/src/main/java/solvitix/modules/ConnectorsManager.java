/*
 * Module that opens SQL console tabs for a session, one tab per connector the user picks.
 * ConnectorSet fills a set model with connector names and class names on a background thread. The
 * toolbar button shows a popup list of those connectors sorted by name, and picking one adds a tab
 * built by createConsole. Each console has a syntax-highlighted editor, a result table and a
 * status label. Its execute action sends the editor's whole text as a query in a background
 * process, then fills the table from the returned rows or shows the error message.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.gui.BeanFunction;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.connectors.SQLConnector;

import torn.dynamic.MethodInvocation;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.Tokenizer;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.PopupList;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.NotificationConsumer;
import torn.omea.utils.BackgroundProcess;
import torn.omea.utils.TraceableThread;
import torn.prefs.Preferences;
import torn.util.Property;
import torn.util.ResourceManager;

public class ConnectorsManager extends Module {

    /**
     * Filled asynchronously by ConnectorSet; the popup waits until it is ready and is not shown
     * while it is empty.
     */
    private final ObjectSetModel<ConnectorInfo> connectorSet;

    private final JComponent newPaneButton;
    private final JTabbedPane panes;
    private JList connectorList;


    /**
     * The button reaches showPopup by reflection through MethodInvocation with the method name, so
     * renaming showPopup breaks the button. Creating ConnectorSet here starts the connector
     * download at once.
     */
    public ConnectorsManager(Session session) {
        super(session, "CONNECTORS_MANAGER", Language.getText("connectors.module-title"));

        Action newPaneAction = ActionBuilder.action_create(
            null,
            new MethodInvocation(this, "showPopup"),
            new DefaultActionLocale("connectors"));

        connectorSet = new ConnectorSet().getConnectors();

        newPaneButton = new ObjectTransferBorder(GUIUtils.createToolBarButton(newPaneAction), connectorSet);

        panes = new JTabbedPane();
    }

    // Content creation

    public Container createContentPane() {
        return Swing.borderVertical(8,
            Swing.borderHorizontal(8, newPaneButton, null, null),
            panes,
            null);
    }


    public void requestFocus() {
    }

    public void showItem(Object itemId) {
        // Empty
    }


    // Popup

    private PopupList popup = null;


    public void hidePopup() {
        if (popup != null)
            popup.hide();
    }


    /**
     * The popup is built lazily. On the first call nothing appears at once: when the connector set
     * is ready, the list, renderer and listeners are built, and showPopup is called again, which
     * now takes the second branch. That branch shows the existing popup just below the button, and
     * only when at least one connector is loaded.
     */
    public void showPopup() {
        Point buttonPosition = newPaneButton.getLocationOnScreen();
        final Point popupLocation = new Point(buttonPosition.x, buttonPosition.y + newPaneButton.getHeight());

        if (popup == null)
            // Build the popup list once the connector set has been loaded, then show it
            OmeaModels.invokeWhenReady(connectorSet, new Runnable() {
                public void run() {
                    BeanFunction<ConnectorInfo, String> getName = new BeanFunction<ConnectorInfo, String>(ConnectorInfo.class, "getName");
                    BeanFunction<ConnectorInfo, String> getClassName = new BeanFunction<ConnectorInfo, String>(ConnectorInfo.class, "getClassName");

                    DefaultContentModel<ConnectorInfo> content = new DefaultContentModel(Spaces.javaClass(ConnectorInfo.class));
                    content.add("title", getName);
                    content.add("info", getClassName);
                    ListCellRenderer renderer = SwingModels.createListRenderer(new ObjectContentModel[] { content });

                    ObjectListModel<ConnectorInfo> list = (ObjectListModel) new SetBasedListModel(connectorSet, getName, Comparators.default_ascending);

                    connectorList = new CommonList(SwingModels.createList(list, null));
                    connectorList.setCellRenderer(renderer);
                    connectorList.addMouseListener(new MouseAdapter() {
                        public void mouseReleased(MouseEvent event) {
                            Object selected = connectorList.getSelectedValue();
                            // contains tests the release point against the list's own bounds, so a
                            // drag that ends outside the list opens no tab.
                            if (selected instanceof ConnectorInfo && connectorList.contains(event.getPoint())) {
                                newTab(((ConnectorInfo) selected).getName());
                                hidePopup();
                            }
                        }
                    });
                    connectorList.addKeyListener(new KeyAdapter() {
                        public void keyPressed(KeyEvent event) {
                            int keyCode = event.getKeyCode();
                            // Space and Enter act like a mouse release on the selected connector.
                            if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER) {
                                Object selected = connectorList.getSelectedValue();
                                if (selected instanceof ConnectorInfo) {
                                    newTab(((ConnectorInfo) selected).getName());
                                    hidePopup();
                                }
                            }
                        }
                    });

                    popup = new PopupList(newPaneButton, connectorList);
                    showPopup();
                }
            }, null);
        else if (connectorSet.getObjectCount() > 0) popup.show(popupLocation);
    }


    /**
     * Each call adds a fresh tab, so choosing the same connector twice gives two independent
     * consoles, each with its own document and running query.
     */
    private void newTab(String connector) {
        panes.addTab(connector, createConsole(connector));
    }


    // Model

    public class ConnectorInfo {

        /**
         * Filled from one entry of the session's connector map: the key becomes the name shown as
         * title, the value the class name shown as info.
         */
        private String name;
        private String className;

        public String getName() {
            return name;
        }

        public String getClassName() {
            return className;
        }

        public ConnectorInfo(String name, String className) {
            this.name = name;
            this.className = className;
        }

    }


    /**
     * Loads the connectors into a StaticSetModel and registers with the session as consumer of
     * palio.connectors. Each subscriptionStarted call reloads the set, and incoming notifications
     * are ignored.
     */
    private class ConnectorSet implements NotificationConsumer {

        private final StaticSetModel<ConnectorInfo> connectors;
        private Thread downloader = null;


        public StaticSetModel<ConnectorInfo> getConnectors() {
            return connectors;
        }


        public ConnectorSet() {
            connectors = new StaticSetModel<ConnectorInfo>(Spaces.javaClass(ConnectorInfo.class));

            // Register receiver
            session.registerConsumer("palio.connectors", this);
            subscriptionStarted();
        }


        public void subscriptionStarted() {
            synchronized (this) {
                // Under the lock, a download already running makes this call do nothing, so at
                // most one loader thread exists at a time. The thread clears the field under the
                // same lock when it ends, letting a later call reload.
                if (downloader != null) return;

                downloader = new TraceableThread() {

                    public void run() {
                        connectors.transferStarted();

                        try {

                            Map<String, String> result = session.getConnectors();

                            // Content is emptied only after the remote call succeeds, so a failed
                            // reload leaves the earlier connectors in place and only reports the
                            // error.
                            connectors.setEmptyContent();
    
                            for (Map.Entry<String, String> entry : result.entrySet())
                                connectors.addObject(new ConnectorInfo(entry.getKey(), entry.getValue()));

                            connectors.transferCompleted();

                        } catch (OmeaException e) {
                            connectors.transferError(e);
                            connectors.transferFailed();
                        }

                        synchronized (ConnectorSet.this) {
                            downloader = null;
                        }
                    }

                };

                downloader.start();
            }
        }


        public void subscriptionStoped() {
        }


        public void consumeNotification(Object message) {
            // reaction not supported
        }

    }


    // SQL Console

    private static final Preferences syntaxPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance/syntax");
    /**
     * Both preference nodes are static, fetched once when the class loads and shared by every
     * instance.
     */
    private static final Preferences textPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");

    private StyleContext styleContext;
    private Tokenizer sqlTokenizer;


    /**
     * The style context and PL/SQL tokenizer are created for the first console and reused by later
     * ones in this module. Each console gets its own document, editor, table and status label,
     * captured by its execute action.
     */
    private Component createConsole(final String connector) {
        // Syntax
        if (styleContext == null)
            styleContext = SyntaxHighlightingFeature.createStyleContext(syntaxPreferences, textPreferences, disposables);
        if (sqlTokenizer == null)
            sqlTokenizer = SyntaxHighlightingFeature.getPLSQLTokenizer();
        final Document doc = new SyntaxDocument(styleContext, sqlTokenizer);
        final JEditorPane editor = new JEditorPane();
        editor.setEditorKit(SyntaxHighlightingFeature.createEditorKit());
        editor.setDocument(doc);

        // Data
        final JTable table = new CommonTable(null, true);
        final JLabel status = new JLabel();

        // Ctrl+Enter triggers the same query execution as the toolbar button.
        Action action_executeQuery = new ExtendedAction(
            Language.getText("connectors.execute-query"),
            new Property(ExtendedAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK)),
            new Property(ExtendedAction.SHORT_DESCRIPTION, Language.getText("connectors.execute-query-description")),
            new Property(ExtendedAction.SMALL_ICON, ResourceManager.getIcon("small/search-in-database.gif"))) {

            private BackgroundProcess executeQuery = null; // this console's query

            // Running a query first cancels the one this console still has running, so only the
            // latest query's result can reach its table; queries in other tabs are untouched.
            public void actionPerformed(ActionEvent e) {
                if (executeQuery != null)
                    executeQuery.cancel();
                executeQuery = null;

                String query;
                try {
                    // The whole editor text is sent as one query; the range 0 to getLength() is
                    // valid for any document, and on a BadLocationException the action silently
                    // does nothing.
                    query = doc.getText(0, doc.getLength());
                } catch (BadLocationException e1) {
                    return;
                }

                executeQuery = new MonitoredBackgroundProcess("SQL query execution", false,
                    panes, Language.getText("connectors.execute-query-progress")) {

                    public void performProcess() throws CanceledException {
                        try {
                            // The call blocks this background thread, and cancellation is checked
                            // only after it returns, so a result that arrives after cancel is
                            // discarded by throwing CanceledException.
                            final SQLConnector.QueryResult result = session.executeSQLquery(connector, query, 1L, 100);
                            if (isCanceled())
                                throw new CanceledException();

                            executeGUI_ifNotCancelled(new Runnable() {
                                public void run() {
                                    // data.size() and result.allCount are passed as strings, in
                                    // that order, to the connectors.rows-read text.
                                    status.setText(Language.getText("connectors.rows-read",
                                        String.valueOf(result.data.size()), String.valueOf(result.allCount)));
                                    // The model reads straight from result: one Object array per
                                    // row, indexed by column, with names and types taken from the
                                    // parallel columnNames and columnTypes arrays.
                                    table.setModel(new AbstractTableModel() {

                                        public int getRowCount() {
                                            return result.data.size();
                                        }

                                        public int getColumnCount() {
                                            return result.columnNames.length;
                                        }

                                        public Object getValueAt(int rowIndex, int columnIndex) {
                                            return result.data.get(rowIndex)[columnIndex];
                                        }

                                        public String getColumnName(int column) {
                                            return result.columnNames[column];
                                        }

                                        // columnTypes holds class names: java.lang.Integer yields
                                        // Integer.class, so the table can pick its number
                                        // renderer. A name that cannot be loaded prints the trace
                                        // and falls back to Object.class.
                                        public Class<?> getColumnClass(int columnIndex) {
                                            try {
                                                return Class.forName(result.columnTypes[columnIndex]);
                                            } catch (ClassNotFoundException e) {
                                                e.printStackTrace();
                                                return Object.class;
                                            }
                                        }

                                    });
                                }
                            });

                        } catch (OmeaException e) {
                            // A failure after cancellation is dropped the same way; otherwise the
                            // error message is handed to executeGUI_anyway.
                            if (isCanceled())
                                throw new CanceledException();

                            executeGUI_anyway(new Runnable() {
                                public void run() {
                                    Messages.showErrorMessage(Language.getText("connectors.execute-query-failed"), e);
                                }
                            });
                        }
                    }

                };
                executeQuery.start();
            }

        };

        Object[] actions = {action_executeQuery};

        // Toolbar on top, then the editor over the result table in a vertical split, then the
        // status label, all wrapped in Borders.empty8Pixels.
        return Swing.border(Swing.borderVertical(8,
            Swing.toolBar(false, false, actions),
            Swing.splitVertical(Swing.scrollable(editor, 600, 400), Swing.scrollable(table, 600, 600)),
            status), Borders.empty8Pixels);
    }

}

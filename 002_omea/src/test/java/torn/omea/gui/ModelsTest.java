/*
 * Checks the Swing-facing models over object sets. It covers set models that follow commits in a
 * context, sorted list and tree models, selectors that honour vetoes, transfer state passing from
 * source models to derived ones, and a table renderer. Context-backed models are built and read on
 * the event thread through onEventThread, and waitFor polls them until their transfer is ready and
 * an object is in or out. The static string sets are asserted right after each change.
 */
package torn.omea.gui;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import junit.framework.TestCase;
import torn.omea.framework.MemoryContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.AccessedSetModel;
import torn.omea.gui.models.AccessedSetModel2;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferListener;
import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTransferState;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.SimpleSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.models.trees.LeafSetBasedTreeModel;
import torn.omea.gui.models.trees.ObjectTreeModel;
import torn.omea.gui.models.trees.SetBasedTreeModel;
import torn.omea.gui.models.trees.StaticTreeModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SwitchableSelector;
import torn.omea.gui.selectors.VetoableSelectedObjectListener;
import torn.omea.gui.sorters.ObjectSorter;
import torn.omea.gui.swing.SwingModels;
import torn.util.VetoException;

/**
 * The Swing models on an omea context, and the selectors over them.
 */
public class ModelsTest extends TestCase
{
  private static StaticSetModel<String> strings(String... content)
  {
    // A static set in the string space holding the given values.
    StaticSetModel<String> set = new StaticSetModel<String>(Spaces.string());
    set.setContent(Arrays.asList(content));
    return set;
  }

  private static SetBasedListModel<String> sorted(ObjectSetModel<String> set)
  {
    // Lists the set's strings sorted ascending by their own value.
    return new SetBasedListModel<String>(set, Functions.<String>same(String.class), Comparators.default_ascending);
  }

  /** The part of a path before its last slash; a path without one has no parent. */
  private static StaticFunction<String, String> parent()
  {
    return new StaticFunction<String, String>(Spaces.string(), Spaces.string()) {
      // For example, fig/seed gives fig, a/b/c gives a/b, and fig gives null.
      public String getResult(String path) { return path.indexOf('/') < 0 ? null : path.substring(0, path.lastIndexOf('/')); }
    };
  }

  private static Object onEventThread(Callable call) throws Exception
  {
    FutureTask task = new FutureTask(call);
    // invokeAndWait runs the task on the event thread and returns once it is done. get then gives
    // the result or rethrows the task's exception wrapped in an ExecutionException.
    SwingUtilities.invokeAndWait(task);
    return task.get();
  }

  private static void waitFor(final ObjectSetModel set, final Object object, final boolean contained) throws Exception
  {
    // 200 tries with 50 ms pauses give about ten seconds before the test fails.
    for (int i = 0; i < 200; i++) {
      boolean ready = ((Boolean) onEventThread(new Callable() {
        // State and containment are both read on the event thread, and an object counts as in or
        // out only once the transfer is READY.
        public Object call() { return set.getObjectTransferState() == ObjectTransferState.READY && set.contains(object) == contained; }
      })).booleanValue();
      if (ready)
        return;
      Thread.sleep(50);
    }
    fail(object + (contained ? " never came in" : " never left"));
  }

  public void testSetModelFollowsChangesCommittedInContext() throws Exception
  {
    final MemoryContext context = new MemoryContext();
    // Types 1 and 2, and objects 10 and 11, both of type pages. The set model holds the objects
    // whose type reference is pages.
    OmeaObjectId pages = context.put(MemoryContext.TYPES, 1, new Object[] { "name", "pages" }).getId();
    OmeaObjectId media = context.put(MemoryContext.TYPES, 2, new Object[] { "name", "media" }).getId();
    OmeaObjectId header = context.put(MemoryContext.OBJECTS, 10, new Object[] { "type", pages }).getId();
    OmeaObjectId footer = context.put(MemoryContext.OBJECTS, 11, new Object[] { "type", pages }).getId();
    // The model is built on the event thread, where waitFor later reads it.
    final SimpleSetModel set = (SimpleSetModel) onEventThread(new Callable() {
      public Object call() { return new SimpleSetModel(context, Queries.refAccess(MemoryContext.OBJECTS, "type", pages)); }
    });
    waitFor(set, header, true);
    waitFor(set, footer, true);

    TransactionContext editor = new TransactionContext(context);
    OmeaObject created = editor.newTransitoryObject(Queries.all(MemoryContext.OBJECTS));
    created.setReference("type", pages);
    created.makePermanent();
    editor.commit();
    // A committed new object of type pages must enter the set. Moving header to media and deleting
    // footer must take each of them out.
    waitFor(set, created.getId(), true);

    editor.getEditable(header).setReference("type", media);
    editor.commit();
    waitFor(set, header, false);

    editor.getEditable(footer).makeTransitory();
    editor.commit();
    waitFor(set, footer, false);
    assertTrue(set.contains(created.getId()));
  }

  public void testSelectorKeepsSelectionWhenVetoed()
  {
    StaticSetModel<String> set = strings("b", "a", "c");
    JList control = new JList(new Object[] { "a", "b", "c" });
    ListSelector selector = new ListSelector(control, control, sorted(set), set);

    // Setting b selects index 1 of the list, and a selection made on the list is read back through
    // the selector.
    selector.setSelectedItem("b");
    assertEquals("b", selector.getSelectedItem());
    assertEquals(1, control.getSelectedIndex());
    control.setSelectedIndex(2); // the user's choice
    assertEquals("c", selector.getSelectedItem());

    selector.addVetoableObjectSelectionListener(new VetoableSelectedObjectListener() {
      public void selectedObjectWillChange(Object before, Object after) throws VetoException
      {
        throw new VetoException("unsaved changes of " + before);
      }
    });
    // The veto rejects the change, so the list goes back to index 2 and c stays the only selected
    // item.
    control.setSelectedIndex(0);
    assertEquals("c", selector.getSelectedItem());
    assertEquals(Arrays.asList("c"), new ArrayList(selector.getSelectedItems()));
    assertEquals(2, control.getSelectedIndex());
  }

  public void testSwitchableSelectorPassesVetoes()
  {
    StaticSetModel<String> set = strings("a", "b");
    JList control = new JList(new Object[] { "a", "b" });
    SwitchableSelector selector = new SwitchableSelector();
    selector.setWrappedSelector(new ListSelector(control, control, sorted(set), set));
    control.setSelectedIndex(0);
    // The vetoing listener is added to the switchable selector, not to the wrapped one, yet its
    // veto still keeps the list at index 0.
    selector.addVetoableObjectSelectionListener(new VetoableSelectedObjectListener() {
      public void selectedObjectWillChange(Object before, Object after) throws VetoException
      {
        throw new VetoException("unsaved changes of " + before);
      }
    });
    control.setSelectedIndex(1);
    assertEquals("a", selector.getSelectedItem());
    assertEquals(0, control.getSelectedIndex());
  }

  public void testListModelKeepsObjectsSorted()
  {
    StaticSetModel<String> set = strings("pear", "apple");
    SetBasedListModel<String> list = sorted(set);
    final ArrayList inserted = new ArrayList();
    list.addObjectListListener(new ObjectListListener<String>() {
      public void contentChanged(ObjectListModel source) {}
      public void objectInserted(ObjectListModel source, int index, String object) { inserted.add(index + " " + object); }
      public void objectRemoved(ObjectListModel source, int index, String object) {}
    });

    // Each insert reports its sorted index. fig lands at 1 between apple and pear, and zucchini at
    // 3 after pear; removing pear then leaves apple, fig, zucchini.
    set.addObject("fig");
    set.addObject("zucchini");
    set.removeObject("pear");
    assertEquals(Arrays.asList("1 fig", "3 zucchini"), inserted);
    assertEquals("apple fig zucchini", list.getObject(0) + " " + list.getObject(1) + " " + list.getObject(2));
    // An index past the end gives null rather than an exception.
    assertNull(list.getObject(3));

    // Re-sorting descending reorders the list in place, and getIndex follows the new order.
    list.sortUsingModels(Functions.<String>same(String.class), Comparators.default_descending);
    assertEquals("zucchini fig apple", list.getObject(0) + " " + list.getObject(1) + " " + list.getObject(2));
    assertEquals(2, list.getIndex("apple"));
  }

  public void testTransferStateGoesFromModelToModel()
  {
    StaticSetModel<String> local = strings("a", "shared");
    StaticSetModel<String> remote = strings("shared");
    ObjectSetModel<String> union = OmeaModels.union(local, remote, true);
    SetBasedListModel<String> list = sorted(union);
    final ArrayList events = new ArrayList();
    list.addObjectTransferListener(new ObjectTransferListener() {
      public void objectTransferStarted() { events.add("started"); }
      public void objectTransferCompleted() { events.add("completed"); }
      public void objectTransferFailed() { events.add("failed"); }
      public void objectTransferError(OmeaException ex) { events.add(ex.getMessage()); }
    });
    final boolean[] ready = { false };

    remote.transferStarted();
    local.transferStarted();
    OmeaModels.invokeWhenReady(list, new Runnable() { public void run() { ready[0] = true; } }, null);
    remote.addObject("b");
    remote.removeObject("shared"); // still in local
    remote.transferCompleted();
    // The union stays WAITING while local is still transferring, even though remote is done.
    assertEquals(ObjectTransferState.WAITING, list.getObjectTransferState());
    local.transferCompleted();
    // The runnable given to invokeWhenReady has run by the time local completes and the list
    // becomes ready.
    assertTrue(ready[0]);
    // b came from remote, and shared stays because local still holds it.
    assertEquals(Arrays.asList("a", "b", "shared"), Arrays.asList(list.getObject(0), list.getObject(1), list.getObject(2)));

    remote.transferStarted();
    remote.transferError(new OmeaException("connection lost"));
    remote.transferFailed();
    assertEquals(ObjectTransferState.FAILED, list.getObjectTransferState());
    // The two overlapping transfers show as one started and one completed, and the error message
    // comes before failed.
    assertEquals(Arrays.asList("started", "completed", "started", "connection lost", "failed"), events);
  }

  public void testLayeredSorterSpansItsLayers()
  {
    ObjectSorter sorter = Sorters.layeres(Sorters.comparator(Spaces.javaClass(CharSequence.class), Comparators.default_ascending_toString),
                                          Sorters.comparator(Spaces.javaClass(Integer.class), Comparators.default_ascending));
    // Layers over CharSequence and Integer span a space whose common class is Object.
    assertEquals(Object.class, sorter.getSpace().commonClass());
  }

  public void testAccessedSetsKeepTargetsOfTheirSources() throws Exception
  {
    StaticSetModel<String> paths = strings("fig/seed", "fig/leaf");
    AccessedSetModel<String, String> parents = new AccessedSetModel<String, String>(paths, parent());
    paths.removeObject("fig/seed");
    paths.removeObject("fig/leaf");
    // A parent stays only while some path under it is in the source. With both paths gone fig
    // leaves, and re-adding one path brings it back.
    assertFalse(parents.contains("fig"));
    paths.addObject("fig/seed");
    assertTrue(parents.contains("fig"));

    MemoryContext memory = new MemoryContext() {
      public void getLater(OmeaObjectId id, QueryMonitor monitor) // as a client's context, at once
      {
        try {
          // The monitor gets the object and then completion, or only the error.
          monitor.performObject(get(id));
          monitor.queryCompleted();
        } catch (OmeaException e) {
          monitor.queryError(e);
        }
      }
    };
    OmeaObjectId pages = memory.put(MemoryContext.TYPES, 1, new Object[] { "name", "pages" }).getId();
    OmeaObjectId media = memory.put(MemoryContext.TYPES, 2, new Object[] { "name", "media" }).getId();
    OmeaObjectId header = memory.put(MemoryContext.OBJECTS, 10, new Object[] { "type", pages }).getId();
    OmeaObjectId footer = memory.put(MemoryContext.OBJECTS, 11, new Object[] { "type", pages }).getId();
    // types holds the targets of all objects' type references, read through the cache. After the
    // commit it must gain media and keep pages.
    final ObjectCacheContext context = new ObjectCacheContext(memory);
    AccessedSetModel2 types = (AccessedSetModel2) onEventThread(new Callable() {
      public Object call() { return new AccessedSetModel2(new SimpleSetModel(context, Queries.all(MemoryContext.OBJECTS)), "type"); }
    });
    waitFor(types, pages, true);
    TransactionContext editor = new TransactionContext(context);
    editor.getEditable(header).setReference("type", media); // unavailable until fetched again
    editor.commit();
    waitFor(types, media, true);
    assertTrue(types.contains(pages)); // the footer's type
  }

  public void testSetTreesShowEveryObjectOfTheirSet()
  {
    // The same checks run on both tree models, with the class name as the assertion message to
    // show which one failed.
    for (int i = 0; i < 2; i++) {
      StaticSetModel<String> set = strings("zucchini");
      // Every object gets the same sort key, the empty string, and parent() puts fig/seed under
      // fig.
      ObjectTreeModel tree = i == 0 ? (ObjectTreeModel) new SetBasedTreeModel(set, parent(), Functions.fixed(""), Comparators.default_ascending)
                                    : new LeafSetBasedTreeModel(set, parent(), Functions.fixed(""), Comparators.default_ascending);
      for (String name : new String[] { "grapefruit", "Aa", "BB", "fig", "fig/seed" }) // "BB" has the hash code of "Aa"
        set.addObject(name);
      // objects sorted alike go by hash code
      assertEquals(tree.getClass().getName(), Arrays.asList(ObjectTreeModel.ROOT, "grapefruit", "Aa", "BB", "fig", "fig/seed", "zucchini"),
                   OmeaModels.getAllDescendants(tree, ObjectTreeModel.ROOT));
      // With fig gone, fig/seed has no parent in the set and is shown directly under the root,
      // among the other top-level objects.
      set.removeObject("fig");
      assertEquals(tree.getClass().getName(), Arrays.asList(ObjectTreeModel.ROOT, "grapefruit", "fig/seed", "Aa", "BB", "zucchini"),
                   OmeaModels.getAllDescendants(tree, ObjectTreeModel.ROOT));
    }
  }

  public void testStaticTreeTellsApartChildrenSortedAlike()
  {
    // Every child has the same sort key, favourite. The tree must still keep all three apart, and
    // after pear goes, apple sits at index 1 after fig.
    StaticTreeModel tree = new StaticTreeModel(Sorters.function(Functions.fixed("favourite")));
    tree.addChild(ObjectTreeModel.ROOT, "pear");
    tree.addChild(ObjectTreeModel.ROOT, "apple");
    tree.addChild(ObjectTreeModel.ROOT, "fig");
    tree.remove("pear");
    assertEquals(Arrays.asList(ObjectTreeModel.ROOT, "fig", "apple"), OmeaModels.getAllDescendants(tree, ObjectTreeModel.ROOT));
    assertEquals(1, tree.getChildIndex(ObjectTreeModel.ROOT, "apple"));
  }

  public void testTableRendererDrawsEachRowsOwnIcon()
  {
    DefaultContentModel<String> content = new DefaultContentModel<String>(Spaces.string());
    content.add("title", Functions.<String>same(String.class));
    content.add("icon", new StaticFunction<String, Icon>(Spaces.string(), Spaces.javaClass(Icon.class)) {
      // Only pear gets an icon.
      public Icon getResult(String name) { return name.equals("pear") ? new ImageIcon(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)) : null; }
    });
    TableCellRenderer renderer = SwingModels.createTableRenderer(new ObjectContentModel[] { content });
    JTable table = new JTable();
    assertNotNull(((JLabel) renderer.getTableCellRendererComponent(table, "pear", false, false, 0, 0)).getIcon());
    // Rendering fig after pear with the same renderer must give fig's own text and no icon left
    // over from the pear row.
    JLabel fig = (JLabel) renderer.getTableCellRendererComponent(table, "fig", false, false, 1, 0);
    assertEquals("fig", fig.getText());
    assertNull(fig.getIcon());
  }

  public void testTransferStateReportedLastIsTheLastState() throws Exception
  {
    // The arrays let the anonymous classes change the state the support reads, capture the
    // listener it registers, and mark the thread that must stall while reading.
    final ObjectTransferState[] state = { ObjectTransferState.WAITING };
    final ObjectTransferListener[] usedListener = { null };
    final Thread[] slowReader = { null };
    final CountDownLatch reading = new CountDownLatch(1), goOn = new CountDownLatch(1);
    ObjectTransferSupport support = new ObjectTransferSupport();
    support.useAnotherTransfers(new ObjectTransferModel() {
      public ObjectTransferState getObjectTransferState()
      {
        ObjectTransferState read = state[0];
        // Only the marked thread stops after reading the state, until goOn is released, so it
        // holds a value that has since gone stale.
        if (Thread.currentThread() == slowReader[0]) {
          reading.countDown();
          try { goOn.await(); } catch (InterruptedException e) {}
        }
        return read;
      }
      public void addObjectTransferListener(ObjectTransferListener l) { usedListener[0] = l; }
      public void removeObjectTransferListener(ObjectTransferListener l) {}
    });
    final ArrayList events = new ArrayList();
    support.addObjectTransferListener(new ObjectTransferListener() {
      public void objectTransferStarted() { events.add("started"); }
      public void objectTransferCompleted() { events.add("completed"); }
      public void objectTransferFailed() { events.add("failed"); }
      public void objectTransferError(OmeaException ex) {}
    });

    // The completed notification reads READY and stalls. Meanwhile the state turns WAITING, and a
    // started notification is sent from a second thread.
    state[0] = ObjectTransferState.READY;
    Thread completed = slowReader[0] = new Thread() { public void run() { usedListener[0].objectTransferCompleted(); } };
    completed.start();
    reading.await(); // READY read, not yet stored
    state[0] = ObjectTransferState.WAITING;
    Thread started = new Thread() { public void run() { usedListener[0].objectTransferStarted(); } };
    started.start();
    // Waits until the second thread is blocked or has ended before letting the first one go on.
    while (started.isAlive() && started.getState() != Thread.State.BLOCKED)
      Thread.sleep(10);
    goOn.countDown();
    completed.join();
    started.join();
    // Events must come out as completed then started, and the stored state must be the last one,
    // WAITING, not the stale READY.
    assertEquals(Arrays.asList("completed", "started"), events);
    assertEquals(ObjectTransferState.WAITING, support.getObjectTransferState());
  }
}

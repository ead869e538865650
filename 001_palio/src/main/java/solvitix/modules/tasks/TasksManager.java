/*
 * Builds a task screen in which a group selector feeds a task selector, and a task editor bound to
 * that selector fills the right side of a split layout. The constructor builds both selectors.
 * createContentPane arranges them beside the editor, and showItem selects a task by its id.
 */
package solvitix.modules.tasks;

import java.awt.Container;
import java.awt.Dimension;

import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;
import palio.application.util.Navigable;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.gui.selectors.Selector;
import torn.util.VetoException;

public class TasksManager extends Module implements Navigable {
  //Attributes:
  //##################################################
  private final Selector groupSelector;
  private final Selector taskSelector;

  //##################################################
  public TasksManager(Session session) {
    super(session, "TASKS_MANAGER", Language.getText("tasks.module-title"));

    groupSelector = session.palio().taskGroups().createSelectionPane(false);
    // The task pane is built from groupSelector, so groupSelector must be created first.
    taskSelector = session.palio().tasks().createSelectionPane(groupSelector);

    groupSelector.getPane().setPreferredSize(new Dimension(200, 200));
    taskSelector.getPane().setPreferredSize(new Dimension(200, 400));
  }

  //##################################################
  public Container createContentPane() {
    // Each call builds a new editor bound to taskSelector.
    return Swing.splitHorizontal(
        Swing.splitVertical(
            groupSelector.getPane(),
            taskSelector.getPane()
        ),
        session.palio().tasks().createEditor(taskSelector).getPane()
    );
  }

  //##################################################
  public void requestFocus() {
    taskSelector.getControl().requestFocus();
  }

  public void showItem(Object item) {
    // Items of any other type are ignored.
    if (item instanceof OmeaObjectId) {
      try {
        // A VetoException is caught and dropped, so a vetoed selection returns silently.
        taskSelector.setSelectedItem(item);
      } catch (VetoException e) {
      }
    }
  }
}

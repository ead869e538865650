/*
 * Base class for tree models that keeps a list of ObjectTreeListeners and fire methods that notify
 * them in registration order. While ignoreFire is true, each fire method returns without notifying
 * anyone, so subclasses can make changes silently. Transfer behaviour comes from
 * ObjectTransferSupport.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;

import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ObjectTreeListener;

public abstract class AbstractObjectTreeModel extends ObjectTransferSupport implements ObjectTreeModel {
  protected final ArrayList<ObjectTreeListener> listeners = new ArrayList<ObjectTreeListener>(2);

  public void addObjectTreeListener(ObjectTreeListener listener) {
    listeners.add(listener);
  }

  /**
   * Removes one registration and throws a RuntimeException when the listener was never added.
   */
  public void removeObjectTreeListener(ObjectTreeListener listener) {
    if (!listeners.remove(listener))
      throw new RuntimeException("Listener has not been registered: " + listener);
  }

  protected boolean ignoreFire = false;

  protected void fireContentChanged() {
    if (ignoreFire) return;
    for (ObjectTreeListener listener : listeners) {
      listener.contentChanged();
    }
  }

  protected void fireObjectInserted(Object parent, int index, Object object) {
    if (ignoreFire) return;
    for (ObjectTreeListener listener : listeners) {
      listener.objectInserted(parent, index, object);
    }
  }

  protected void fireObjectRemoved(Object parent, int index, Object object) {
    if (ignoreFire) return;
    for (ObjectTreeListener listener : listeners) {
      listener.objectRemoved(parent, index, object);
    }
  }
}

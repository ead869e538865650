/*
 * Declares the operations of a tree model: child navigation from a parent, lookup of a child's
 * index and parent, and listener registration. ROOT is one constant shared by all implementations
 * as the top node.
 */
package torn.omea.gui.models.trees;

import torn.omea.gui.models.ObjectTransferModel;
import torn.omea.gui.models.ObjectTreeListener;

public interface ObjectTreeModel extends ObjectTransferModel {

  public static final Object ROOT = createRoot();

  static Object createRoot() {
    return "ROOT";
  }

  boolean isLeaf(Object parent);

  int getChildCount(Object parent);

  Object getChild(Object parent, int index); 

  int getChildIndex(Object parent, Object child);

  Object getParent(Object child);

  void addObjectTreeListener(ObjectTreeListener listener);

  void removeObjectTreeListener(ObjectTreeListener listener);

}

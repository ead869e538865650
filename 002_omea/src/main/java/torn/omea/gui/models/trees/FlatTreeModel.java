/*
 * Shows an ObjectListModel as a two-level tree: the shared ROOT object is the only inner node, and
 * the list's elements are its leaf children in list order. List events are forwarded as tree
 * events under ROOT, and transfers are delegated to the list.
 */
package torn.omea.gui.models.trees;

import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

public class FlatTreeModel extends AbstractObjectTreeModel implements ObjectListListener<Object> {
  
  private final ObjectListModel list;

  public FlatTreeModel(ObjectListModel<?> list){
     this.list = list;
     list.addObjectListListener(this);
     useAnotherTransfers(list);
  }
  
  public int getChildCount(Object parent) {
     if (parent == ROOT) return list.getObjectCount();
     else return 0;
  }

  public boolean isLeaf(Object parent) {
     // Every object other than ROOT is reported as a leaf, whether or not it is in the list.
     if (parent == ROOT) return false;
     else return true;
  }

  public Object getParent(Object child) {
     // Membership in the list decides the parent; objects the list does not hold have a null
     // parent.
     if (list.getIndex(child) != -1) return ROOT;
     else return null;
  }

  public Object getChild(Object parent, int index) {
     if (ROOT.equals(parent)) return list.getObject(index);
     else return null;
  }

  public int getChildIndex(Object parent, Object object) {
     if (ROOT.equals(parent)) return list.getIndex(object);
     else return -1;
  }

  public void contentChanged(ObjectListModel source) {
    fireContentChanged();
  }

  public void objectInserted(ObjectListModel source, int index, Object object) {
    // The list index is passed through unchanged as the child index under ROOT.
    fireObjectInserted(ROOT, index, object);
  }

  public void objectRemoved(ObjectListModel source, int index, Object object) {
    fireObjectRemoved(ROOT, index, object);
  }

}

/*
 * Builds a sorted tree over the objects of an ObjectSetModel: each object's parent comes from
 * getParentFunction, and its place among its siblings comes from its sortBy value compared with
 * sortMethod. Each object in the tree has one Data node in objectToData. A node whose parent is
 * unavailable is hidden, and a node whose parent object has no node sits under the root until that
 * parent appears. Set events and change events from both functions go through checkObject, which
 * creates, refreshes or removes nodes; refresh takes a node out of its sibling list, updates its
 * parent and sort key, then reinserts it by binary search, firing removal and insertion events.
 * Whole-set changes and a new sorting rebuild every node.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.SortableModel;

public class SetBasedTreeModel extends AbstractObjectTreeModel implements SortableModel, ObjectSetListener, ObjectChangesListener
{
    private final ObjectSetModel source;
    private final ObjectFunctionModel getParentFunction;
    /**
     * sortBy and sortMethod are replaced by sortUsingModels, unlike the source and the parent
     * function.
     */
    private ObjectFunctionModel sortBy;
    private Comparator sortMethod;

    public ObjectSetModel getSource()
    {
        return source;
    }

    /**
     * One node per object, plus the root, whose object is null. The order is total: compareTo
     * returns 0 only for the same node, because ties fall to hash code and then to the unique
     * serial. That lets Collections.binarySearch find a node exactly in its parent's childs list.
     */
    private class Data implements Comparable<Data>
    {
        public Data(Object id)
        {
            // Only the root may carry a null object, and only while the root field is still unset
            // during construction; every other node registers itself in objectToData.
            assert id != null || root == null;
            this.object = id;
            if (id != null)
                objectToData.put(id, this);
        }

        public int compareTo(Data o)
        {
            // Nodes with no available sort value go after all others, so an unavailable node
            // against one keyed 5 yields 1; two unavailable nodes are ordered by tieBreak alone.
            if (unavailable)
                return o.unavailable ? tieBreak(o) : 1;
            else if (o.unavailable)
                return -1;

            int result = sortMethod.compare(valueToCompare, o.valueToCompare);
            if (result != 0)
                return result;
            return tieBreak(o);
        }

        // objects equal in sorting go by hash code, then by the order their data was made
        private int tieBreak(Data o)
        {
            int result = Integer.compare(object.hashCode(), o.object.hashCode());
            return result != 0 ? result : Integer.compare(serial, o.serial);
        }

        /**
         * Must run before parent, valueToCompare or unavailable change, because the binary search
         * relies on the key the node was inserted with; a node absent from its parent's list is
         * left alone and fires nothing.
         */
        public void hide()
        {
            if (parent == null || parent.childs == null)
                return;
            int indexOf = Collections.binarySearch(parent.childs, this);
            if (indexOf < 0)
                return;
            parent.childs.remove(indexOf);
            fireObjectRemoved(parent, indexOf, this);
        }

        public void show()
        {
            assert parent != null;
            if (parent.childs == null)
                parent.childs = new ArrayList<Data>(2);
            int indexOf = Collections.binarySearch(parent.childs, this);
            if (indexOf >= 0)
                return;
            // Turns the negative search result into the insertion point, so -3 becomes index 2 and
            // childs stays sorted.
            indexOf = -indexOf - 1;
            parent.childs.add(indexOf, this);

            fireObjectInserted(parent, indexOf, this);
            objectShown();
        }

        /**
         * Moves under this node each root child whose parent function now yields this node's
         * object, meaning children that were parked at the root because their parent had no node
         * yet.
         */
        private void objectShown()
        {
            assert root != null;
            ArrayList rootChilds = root.childs;
            if (rootChilds == null)
                return;

            // Runs backwards because hide removes entries from root.childs, and counting down
            // keeps the indexes still to visit valid.
            for (int i = rootChilds.size() - 1; i >= 0; i--)
            {
                Data rootChild = (Data) rootChilds.get(i);
                try
                {
                    Object childParent = getParentFunction.getResult(rootChild.object);
                    if (!equals(childParent, object))
                        continue;
                }
                catch (ResultUnavailableException e)
                {
                    continue;
                }

                rootChild.hide();
                rootChild.parent = this;
                rootChild.show();
            }
        }

        /**
         * An object whose parent is unavailable is hidden and detached. An object whose parent
         * object has no node, including a null parent, goes under the root.
         */
        public void refresh()
        {
            Object newParent;
            try
            {
                newParent = getParentFunction.getResult(object);
            }
            catch (ResultUnavailableException e)
            {
                hide();
                parent = null;
                return;
            }

            if (parent == null || !equals(parent.object, newParent))
            {
                hide();
                parent = objectToData.get(newParent);
                if (parent == null)
                    parent = root;
            }


            Object newValueToCompare = null;
            try
            {
                newValueToCompare = sortBy.getResult(object);

                // A new node starts unavailable, so its first available value always counts as a
                // change; two unavailable states count as equal whatever value is stored.
                if (!equalsWithTemporary(unavailable, valueToCompare, false, newValueToCompare))
                {
                    hide();
                    valueToCompare = newValueToCompare;
                    unavailable = false;
                }
            }
            catch (ResultUnavailableException e)
            {
                if (!equalsWithTemporary(unavailable, valueToCompare, true, newValueToCompare))
                {
                    hide();
                    valueToCompare = newValueToCompare;
                    unavailable = true;
                }
            }

            // Runs even when nothing changed, because show returns early once the node is found in
            // its parent's list.
            show();
        }

        private boolean equalsWithTemporary(boolean u1, Object o1, boolean u2, Object o2)
        {
            if (u1 || u2)
                return u1 && u2;
            else
                return equals(o1, o2);
        }

        private boolean equals(Object o1, Object o2)
        {
            if (o1 != null && o2 != null)
                return o1.equals(o2);
            return o1 == null && o2 == null;
        }

        private final Object object;
        private final int serial = ++dataCount; // tells apart objects equal in sorting and hash code
        private Object valueToCompare;
        private boolean unavailable = true;
        private Data parent = null; // for ROOT - null!
        private ArrayList<Data> childs = null;
    }

    private int dataCount; // data made so far
    private HashMap<Object, Data> objectToData = new HashMap<Object, Data>();
    private final Data root = new Data(null);

    /**
     * The first tree is built with ignoreFire set and without a content event; the set listener is
     * added only after that build.
     */
    public SetBasedTreeModel(ObjectSetModel set, ObjectFunctionModel getParentFunction, ObjectFunctionModel sortBy, Comparator sortMethod)
    {
        this.source = set;
        this.sortMethod = sortMethod;
        this.sortBy = sortBy;
        this.getParentFunction = getParentFunction;

        sortBy.addObjectChangesListener(this);
        getParentFunction.addObjectChangesListener(this);
        useAnotherTransfers(set);
        useAnotherTransfers(sortBy);
        useAnotherTransfers(getParentFunction);

        ignoreFire = true;
        refreshLocal();
        ignoreFire = false;

        set.addObjectSetListener(this);
    }

    /**
     * Moves change listening from the old sort function to the new one, then rebuilds the whole
     * tree, so every node is recreated with a new serial.
     */
    public void sortUsingModels(ObjectFunctionModel sortBy, Comparator sortMethod)
    {
        this.sortBy.removeObjectChangesListener(this);
        dropAnotherTransfers(this.sortBy);
        this.sortBy = sortBy;
        this.sortBy.addObjectChangesListener(this);
        useAnotherTransfers(sortBy);
        this.sortMethod = sortMethod;
        refreshLocal();
    }

    private Data getDataForObject(Object object)
    {
        assert object != null;
        if (object == ROOT)
            return root;
        return objectToData.get(object);
    }

    private Object getObjectForData(Data data)
    {
        if (data == null)
            return null;
        if (data == root)
            return ROOT;
        return data.object;
    }

    /**
     * Drops every node and re-adds each object of the source. When ignoreFire was unset, it is set
     * for the rebuild, and one fireContentChanged follows.
     */
    private void refreshLocal()
    {
        root.childs = null;
        objectToData.clear();
        if (ignoreFire)
        {
            for (Object o : source.getObjects())
                checkObject(o, true);
        }
        else
        {
            ignoreFire = true;
            for (Object o : source.getObjects())
                checkObject(o, true);
            ignoreFire = false;

            fireContentChanged();
        }
    }

    /**
     * Handles every per-object update: removal hides the node and forgets it, otherwise a node is
     * created if needed and refreshed.
     */
    private void checkObject(Object id, boolean shouldBeDisplayed)
    {
        Data data = objectToData.get(id);
        if (!shouldBeDisplayed)
        {
            if (data == null)
                return;
            data.hide();
            objectToData.remove(id);
            if (data.childs != null)
            {
                // its children stay in the set: they go to the root
                for (Data child : data.childs)
                {
                    child.parent = root;
                    child.show();
                }
            }
            return;
        }

        if (data == null)
            data = new Data(id);
        data.refresh();
    }

    //
    // methods from models listeners
    //

    public void objectChanged(Object object)
    {
        // An object reported changed by either function is kept only while the source still
        // contains it; otherwise its node is removed.
        checkObject(object, source.contains(object));
    }

    public void allObjectsChanged()
    {
        refreshLocal();
    }

    public void contentChanged()
    {
        refreshLocal();
    }

    public void objectInserted(Object object)
    {
        checkObject(object, true);
    }

    public void objectRemoved(Object object)
    {
        checkObject(object, false);
    }

    //
    // methods from ObjectTreeModel
    //

    public boolean isLeaf(Object parent)
    {
        // The root is never a leaf; any other argument must be an object that has a node.
        if (parent == ROOT)
            return false;
        Data parentData = getDataForObject(parent);
        return parentData.childs == null || parentData.childs.size() == 0;
    }

    public int getChildCount(Object parent)
    {
        Data parentData = getDataForObject(parent);
        return parentData.childs == null ? 0 : parentData.childs.size();
    }

    public Object getChild(Object parent, int index)
    {
        return getObjectForData(getDataForObject(parent).childs.get(index));
    }

    public int getChildIndex(Object parent, Object child)
    {
        Data childData = getDataForObject(child);
        Data parentData = getDataForObject(parent);
        if (childData != null && parentData != null && parentData.childs != null)
        {
            // The search is exact thanks to the total order in compareTo.
            int indexOf = Collections.binarySearch(parentData.childs, childData);
            return indexOf < 0 ? -1 : indexOf;
        }
        return -1;
    }

    public Object getParent(Object child)
    {
        Data childData = getDataForObject(child);
        return childData == null ? null : getObjectForData(childData.parent);
    }

    //
    // methods to manage events
    //

    private void fireObjectInserted(Data parent, int index, Data object)
    {
        // Turns nodes back into model objects, with the root given as ROOT, before firing.
        fireObjectInserted(getObjectForData(parent), index, getObjectForData(object));
    }

    private void fireObjectRemoved(Data parent, int index, Data object)
    {
        fireObjectRemoved(getObjectForData(parent), index, getObjectForData(object));
    }
}

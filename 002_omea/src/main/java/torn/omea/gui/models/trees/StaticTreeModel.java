/*
 * Keeps a tree whose shape is set only by addChild, remove and removeChildren calls, with each
 * parent's children in the order given by an ObjectSorter. Each object has one Data node in
 * objectToData; the root node carries no object and is exposed as ROOT. When the sorter reports
 * one object changed, that node is taken out and reinserted; when it reports all changed, every
 * level is resorted and one content event is fired. The sorter may call distinct objects equal, so
 * binary search hits are checked by identity and fall back to a linear scan.
 */
package torn.omea.gui.models.trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.sorters.ObjectSorter;

public class StaticTreeModel extends AbstractObjectTreeModel implements ObjectChangesListener
{
    private ObjectSorter sorter;

    private class Data implements Comparable<Data>
    {
        public Data(Object id)
        {
            assert id != null || root == null;
            this.object = id;
            if (id != null)
                objectToData.put(id, this);
        }

        /**
         * May return 0 for distinct objects.
         */
        public int compareTo(Data o)
        {
            return sorter.compare(object, o.object);
        }

        public void insert()
        {
            if (parent.childs == null)
                parent.childs = new ArrayList<Data>(2);
            // When the search finds an equal sibling, the new node goes before it; a miss becomes
            // the insertion point, so -3 gives 2.
            int index = Collections.binarySearch(parent.childs, this);
            if (index < 0)
                index = -index - 1;
            parent.childs.add(index, this);

            fireObjectInserted(parent, index, this);
        }

        public void remove()
        {
            // The search can land on an equal sibling, or miss if the list fell out of order after
            // the sorter changed; the identity check sends those cases to indexOf.
            int index = Collections.binarySearch(parent.childs, this);
            if (index < 0 || parent.childs.get(index) != this)
                index = parent.childs.indexOf(this);

            parent.childs.remove(index);
            fireObjectRemoved(parent, index, this);
        }

        /**
         * Puts the node back in place under the same parent after its sort key changed, firing a
         * removal and then an insertion.
         */
        public void move()
        {
            remove();
            insert();
        }

        public void sortDescendants()
        {
            if (childs != null)
            {
                // Collections.sort is stable, so siblings the sorter calls equal keep their
                // relative order.
                Collections.sort(childs);
                for (Iterator<Data> iterator = childs.iterator(); iterator.hasNext();)
                {
                    Data data = iterator.next();
                    data.sortDescendants();
                }
            }
        }

        /**
         * Forgets the whole subtree in objectToData but leaves the childs lists intact; with
         * include false the node itself stays mapped.
         */
        public void clearDescendants(boolean include)
        {
            if (include)
                objectToData.remove(object);
            if (childs != null)
            {
                for (Iterator<Data> iterator = childs.iterator(); iterator.hasNext();)
                {
                    Data data = iterator.next();
                    data.clearDescendants(true);
                }
            }
        }

        private final Object object;
        private Data parent = null; // for ROOT - null!
        private ArrayList<Data> childs = null;
    }

    private HashMap<Object, Data> objectToData = new HashMap<Object, Data>();
    private final Data root = new Data(null);

    /**
     * Registering with the sorter makes objectChanged and allObjectsChanged arrive when sort keys
     * change.
     */
    public StaticTreeModel(ObjectSorter sorter)
    {
        this.sorter = sorter;
        sorter.addObjectChangesListener(this);
        useAnotherTransfers(sorter);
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

    private void sortAll()
    {
        root.sortDescendants();
        fireContentChanged();
    }

    /**
     * Objects without a node are ignored.
     */
    public void refreshObject(Object id)
    {
        Data data = getDataForObject(id);
        if (data != null)
            data.move();
    }

    /**
     * Needs a known parent or ROOT and a child not yet in the tree; the child is added as a leaf
     * in sorted position.
     */
    public void addChild(Object parent, Object child)
    {
        Data parentData = getDataForObject(parent);
        assert parentData != null;
        Data childData = getDataForObject(child);
        assert childData == null;

        childData = new Data(child);
        objectToData.put(child, childData);
        childData.parent = parentData;
        childData.insert();
    }

    public void remove(Object object)
    {
        assert object != ROOT;
        Data objectData = getDataForObject(object);
        if (objectData == null)
            return;
        // The subtree leaves the map first, then the node leaves its parent's list with one
        // removal event; its descendants fire none.
        objectData.clearDescendants(true);
        objectData.remove();
    }

    public void removeChildren(Object object)
    {
        Data objectData = getDataForObject(object);
        assert objectData != null;
        // Each pass removes the first child with its whole subtree, so the loop ends once the list
        // is empty.
        while (objectData.childs != null && !objectData.childs.isEmpty())
            remove(getObjectForData(objectData.childs.get(0)));
    }

    public void objectChanged(Object object)
    {
        refreshObject(object);
    }

    public void allObjectsChanged()
    {
        sortAll();
    }

    public boolean isLeaf(Object parent)
    {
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
            int indexOf = Collections.binarySearch(parentData.childs, childData);
            // A hit on an equal sibling is replaced by the identity scan.
            if (indexOf >= 0 && parentData.childs.get(indexOf) != childData)
                indexOf = parentData.childs.indexOf(childData);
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
        fireObjectInserted(getObjectForData(parent), index, getObjectForData(object));
    }

    private void fireObjectRemoved(Data parent, int index, Data object)
    {
        fireObjectRemoved(getObjectForData(parent), index, getObjectForData(object));
    }
}

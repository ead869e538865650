package torn.omea.gui.models.lists;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.utils.JavaUtils;

/** Lists of objects. */
public class Lists {

    /** The set's objects sorted by the function's value. */
    public static ObjectListModel set(ObjectSetModel set, ObjectFunctionModel function, Comparator comparator) {
        return new SetBasedListModel(set, function, comparator);
    }

    /** The lists one after the other. */
    public static ObjectListModel compound(ObjectListModel[] lists) {
        return new CompoundListModel(lists);
    }

    /** A list of just the object (which may be null). */
    public static <E> ObjectListModel<E> singleton(final E object) {
        return new CompoundListModel<E>(new ObjectListModel[0]) {
            public int getObjectCount() {  return 1;  }
            public E getObject(int index) {  return index == 0 ? object : null;  }
            public int getIndex(Object o) {  return JavaUtils.eq(o, object) ? 0 : -1;  }
        };
    }
}

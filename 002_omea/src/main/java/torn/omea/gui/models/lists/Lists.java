package torn.omea.gui.models.lists;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectSetModel;

/** Lists of objects. */
public class Lists {

    /** The set's objects sorted by the function's value. */
    public static ObjectListModel set(ObjectSetModel set, ObjectFunctionModel function, Comparator comparator) {
        return new SetBasedListModel(set, function, comparator);
    }

    public static ObjectListModel compound(ObjectListModel[] lists) {
        throw new UnsupportedOperationException("[designer-modules]");
    }

    public static <E> ObjectListModel<E> singleton(E object) {
        throw new UnsupportedOperationException("[designer-modules]");
    }
}

package torn.omea.gui.models;

import java.util.Comparator;

/**
 * A model whose objects are ordered by the values of a function.
 */
public interface SortableModel<E> {
    void sortUsingModels(ObjectFunctionModel<E,?> function, Comparator comparator);
}

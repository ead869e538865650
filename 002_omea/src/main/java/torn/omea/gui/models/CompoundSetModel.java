package torn.omea.gui.models;

/**
 * The objects of two sets that share none; the same as their union.
 */
public class CompoundSetModel<E> extends UnionSetModel<E> {

    public CompoundSetModel(ObjectSetModel<? extends E> first, ObjectSetModel<? extends E> second) {
        super(first, second);
    }
}

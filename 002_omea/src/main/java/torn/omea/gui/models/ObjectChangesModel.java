package torn.omea.gui.models;

/**
 * Tells when what a model answers for an object changes.
 */
public interface ObjectChangesModel<O> {
    void addObjectChangesListener(ObjectChangesListener<? super O> l);
    void removeObjectChangesListener(ObjectChangesListener<? super O> l);
}

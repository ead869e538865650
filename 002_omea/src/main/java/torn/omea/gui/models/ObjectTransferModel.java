package torn.omea.gui.models;

/**
 * A model whose content comes by transfers (loading objects from a context) that may still run.
 */
public interface ObjectTransferModel {
    ObjectTransferState getObjectTransferState();

    void addObjectTransferListener(ObjectTransferListener listener);
    void removeObjectTransferListener(ObjectTransferListener listener);
}

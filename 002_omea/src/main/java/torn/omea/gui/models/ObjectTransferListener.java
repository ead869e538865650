/*
 * Told when an object transfer starts, completes or fails, and given its errors.
 */
package torn.omea.gui.models;

import torn.omea.framework.errors.OmeaException;

public interface ObjectTransferListener {
    void objectTransferStarted();
    void objectTransferCompleted();
    void objectTransferFailed();
    void objectTransferError(OmeaException ex);
}

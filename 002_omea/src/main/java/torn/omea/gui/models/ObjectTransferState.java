package torn.omea.gui.models;

/**
 * READY: all a model needs is at hand; WAITING: some transfer runs; FAILED: the last one failed.
 */
public enum ObjectTransferState {  READY, WAITING, FAILED  }

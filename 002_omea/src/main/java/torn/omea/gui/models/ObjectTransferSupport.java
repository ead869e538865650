package torn.omea.gui.models;

import java.util.ArrayList;

import torn.omea.framework.errors.OmeaException;

/**
 * Keeps the transfer state of a model: its own transfers (transferStarted, then transferCompleted
 * or transferFailed; they may nest) and those of the models it uses. The state is WAITING while
 * any of them runs, FAILED when none runs and one failed last, READY otherwise; listeners hear
 * each change of that state and every error. Transfers may be reported from any thread.
 */
public class ObjectTransferSupport implements ObjectTransferModel {
    private final ArrayList<ObjectTransferListener> listeners = new ArrayList<ObjectTransferListener>(2);
    private final ArrayList<ObjectTransferModel> used = new ArrayList<ObjectTransferModel>(2);
    private int running = 0;
    private boolean failed = false;
    private ObjectTransferState reported = ObjectTransferState.READY;
    private final Object reporting = new Object(); // one report at a time: the last reads and announces the last state

    /**
     * Any change in a used model may change this model's state, so the state is recomputed; errors
     * are passed on unchanged.
     */
    private final ObjectTransferListener usedListener = new ObjectTransferListener() {
        public void objectTransferStarted() {  stateMayHaveChanged();  }
        public void objectTransferCompleted() {  stateMayHaveChanged();  }
        public void objectTransferFailed() {  stateMayHaveChanged();  }
        public void objectTransferError(OmeaException ex) {  transferError(ex);  }
    };

    public ObjectTransferState getObjectTransferState() {
        ObjectTransferModel[] models;
        // The used models are copied under the lock and asked outside it, so their own locks are
        // never taken while this one is held.
        synchronized (this) {
            if (running > 0) return ObjectTransferState.WAITING;
            models = used.toArray(new ObjectTransferModel[used.size()]);
        }
        boolean anyFailed = failed;
        for (ObjectTransferModel model : models) {
            ObjectTransferState state = model.getObjectTransferState();
            // One waiting model makes the whole WAITING even if another failed: WAITING outranks
            // FAILED, which outranks READY.
            if (state == ObjectTransferState.WAITING) return state;
            anyFailed |= state == ObjectTransferState.FAILED;
        }
        return anyFailed ? ObjectTransferState.FAILED : ObjectTransferState.READY;
    }

    public void useAnotherTransfers(ObjectTransferModel model) {
        synchronized (this) {  used.add(model);  }
        // Added to the list first; the recompute then counts a model that is already waiting.
        model.addObjectTransferListener(usedListener);
        stateMayHaveChanged();
    }

    public void dropAnotherTransfers(ObjectTransferModel model) {
        model.removeObjectTransferListener(usedListener);
        synchronized (this) {  used.remove(model);  }
        stateMayHaveChanged();
    }

    public void transferStarted() {
        synchronized (this) {
            running++;
            // A new transfer clears an earlier failure, which shows again only if a later one
            // fails.
            failed = false;
        }
        stateMayHaveChanged();
    }

    public void transferCompleted() {
        // Extra completions are ignored, so running never drops below zero.
        synchronized (this) {  if (running > 0) running--;  }
        stateMayHaveChanged();
    }

    public void transferFailed() {
        synchronized (this) {
            if (running > 0) running--;
            failed = true;
        }
        stateMayHaveChanged();
    }

    public void transferError(OmeaException e) {
        for (ObjectTransferListener l : listeners()) l.objectTransferError(e);
    }

    private void stateMayHaveChanged() {
        synchronized (reporting) {
            ObjectTransferState state = getObjectTransferState();
            synchronized (this) {
                // Equal states are not announced again, so listeners hear only transitions.
                if (state == reported) return;
                reported = state;
            }
            for (ObjectTransferListener l : listeners()) {
                if (state == ObjectTransferState.WAITING) l.objectTransferStarted();
                else if (state == ObjectTransferState.READY) l.objectTransferCompleted();
                else l.objectTransferFailed();
            }
        }
    }

    /**
     * A copy is returned, so listeners may add or remove themselves while being notified.
     */
    private synchronized ObjectTransferListener[] listeners() {
        return listeners.toArray(new ObjectTransferListener[listeners.size()]);
    }

    public synchronized void addObjectTransferListener(ObjectTransferListener listener) {  listeners.add(listener);  }
    public synchronized void removeObjectTransferListener(ObjectTransferListener listener) {  listeners.remove(listener);  }
}

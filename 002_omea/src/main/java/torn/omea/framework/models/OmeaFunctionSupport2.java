/*
 * Records which objects each function result was computed from and turns context events into
 * per-object change notifications for GUI listeners; it also fetches missing objects in the
 * background. While a result for an id is computed, its AccessionTracer records the other objects
 * read. On a commit or an edit, the changed ids are announced, along with every traced id that
 * read one of them, and that trace is dropped until the next computation. Context and fetch
 * callbacks move to the Swing event thread with invokeLater before they touch the trace map or
 * fire events.
 */
package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectDoesNotExistException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * To jest uproszczenie <code>OmeaFunctionSupport</code>. Bez modeli.
 */
public class OmeaFunctionSupport2 extends ObjectTransferSupport
        implements ObjectChangesModel<OmeaObjectId>, ContextListener, EditableContextListener {

    private final ObjectSpace space;

    private final OmeaContext context;

    private final ObjectChangesSupport<OmeaObjectId> changesSupport = new ObjectChangesSupport<>();

    public OmeaFunctionSupport2(ObjectSpace space, OmeaContext context) {
        this.space = space;
        this.context = context;

        // Events can arrive as soon as the constructor registers this object; the editable
        // listener is added only when the context supports editing.
        context.addContextListener(this);
        if (context instanceof EditableContext) {
            ((EditableContext) context).addEditableContextListener(this);
        }
    }

    public ObjectSpace getSpace() {
        return this.space;
    }

    /* Obsluga pobierania potrzebnych obiektow. */

    public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing) {
        // Marks a transfer in progress, and each callback below ends it with transferCompleted or
        // transferFailed. A missing object that turns out not to exist counts as completed and
        // source is not announced. Any other error is reported, and source is announced so it is
        // recomputed. On success, source is announced so its result is recomputed with the fetched
        // object available.
        transferStarted();
        context.getLater(missing, new QueryMonitor() {
            public void performObject(OmeaObject object) {
            }

            public void queryError(OmeaException error) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (OmeaErrors.firstOmeaCause(error)
                                instanceof OmeaObjectDoesNotExistException) {
                            transferCompleted();
                        } else {
                            error.printStackTrace();
                            transferFailed();
                            transferError(error);
                            fireObjectChanged(source);
                        }
                    }
                });
            }

            public void queryCompleted() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        transferCompleted();
                        fireObjectChanged(source);
                    }
                });
            }
        });
    }

    /* Obsluga trace'owania. */

    /**
     * Mapa id obiektu, ktory mial wynik liczony na uzytek funkcjonow, z handlerami sledzacymi dostepy.
     */
    private final HashMap<OmeaObjectId, Handler> idToHandler = new HashMap<>();

    /**
     * Zwraca tracer dla czesci funkcji, ktora liczy wynik <code>id</code>.
     */
    public AccessionTracer getTracer(OmeaObjectId id) {
        // An id with no registered handler gets a fresh one that stays outside the map until it
        // records its first access, so a result that reads nothing but itself leaves no entry.
        final Handler handler = idToHandler.get(id);
        return handler != null ? handler : new Handler(id);
    }

    private class Handler implements AccessionTracer {
        private final OmeaObjectId id;
        private ArrayList<OmeaObjectId> accessedObjects = null;

        public OmeaObjectId getId() {
            return this.id;
        }

        public Handler(OmeaObjectId id) {
            this.id = id;
        }

        public void objectAccessed(OmeaObjectId objectToListen) {
            if (id.equals(objectToListen)) {
                return;
            }
            // Moze sie zdazyc, ze funkcja przekazana jako argument bedzie
            // dawac caly wynik na zewnatrz.
            // W takim wypadku czyli to ze sledzi sam siebie i trzyma siebie
            // w tracerze prowadzi do jeszcze gorszych glupot niz czyszczenie
            // tracera co liczy wynik funkcji.
            if (accessedObjects == null) {
                accessedObjects = new ArrayList<>(2);
            }
            // Handler jest rejestrowany dopiero przy pierwszym dostepie.
            idToHandler.put(id, this);
            // TODO? W porownaniu do OmeaFunctionSupport tu dodany jest
            // warunek doadnia obiektu do listy. Czemu?
            if (!accessedObjects.contains(objectToListen)) {
                // Duplicates are skipped, so reading B twice while computing A leaves the list as
                // [B].
                accessedObjects.add(objectToListen);
            }
        }

        /**
         * Runs while idToHandler is being iterated, so the iterator is passed in to let the
         * handler remove its own entry without breaking that iteration. It fires at most one
         * change for its id, when the id itself or any recorded dependency is in changedIds.
         */
        public void updateIfAnyAccessedChanged(Collection<OmeaObjectId> changedIds, Iterator<Handler> useIteratorIfRemove) {
            if (changedIds.contains(id)) {
                useIteratorIfRemove.remove();
                changesSupport.fireObjectChanged(id);
                return;
            }
            if (accessedObjects == null) {
                return;
            }
            final int s = accessedObjects.size();
            for (int i = 0; i < s; i++) {
                if (changedIds.contains(accessedObjects.get(i))) {
                    useIteratorIfRemove.remove();
                    changesSupport.fireObjectChanged(id);
                    return;
                }
            }
        }

    }

    /* Rozgloszenia o zmianach. */

    public void fireObjectChanged(OmeaObjectId id) {
        // The result for id will be recomputed and traced afresh, so its old handler is dropped
        // first; otherwise it would keep announcing id for objects it may no longer read.
        idToHandler.remove(id);
        changesSupport.fireObjectChanged(id);
    }

    /**
     * Czysci trasy i rozglasza zmiane wszystkich czesci.
     */
    public void fireAllObjectsChanged() {
        idToHandler.clear();
        changesSupport.fireAllObjectsChanged();
    }

    private void updateObjectsBecauseOfAccessed(Collection<OmeaObjectId> ids) {
        // TODO? To tu chyba nie starcza. Wyobrazmy sobie ze zmieniono obiekt nad ktorym stoi
        // tracer i procedury wspoldzialajace z nim.
        // Zeby to bylo seksowniejsze: zmapowane obiekty.
        for (OmeaObjectId id : ids) {
            fireObjectChanged(id);
        }

        // Example: A's result read B, and a commit changes B. The first loop announces B and drops
        // B's own trace. This scan then finds B in A's list, removes A's handler and announces A.
        // Only one level is followed: a handler that read A is not announced in this pass.
        final Iterator<Handler> iterator = idToHandler.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().updateIfAnyAccessedChanged(ids, iterator);
        }
    }

    /* Delegacja notyfikacji o zmianach do rozglaszajacej czesci. */

    public void transactionCommited(final TransactionNotice notice) {
        // Deleted objects go through the same path as changed ones, so results that read a deleted
        // object are announced too.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateObjectsBecauseOfAccessed(notice.getChangedObjects());
                updateObjectsBecauseOfAccessed(notice.getDeletedObjects());
            }
        });
    }

    public void contextOpened() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Every trace from before the context opened is discarded, and all objects are
                // announced.
                fireAllObjectsChanged();
            }
        });
    }

    public void contextClosed() {
    }

    public void changesCanceled(EditableContext context) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Cancelled edits may revert any number of objects, so all traces are dropped
                // instead of working out which ones were affected.
                fireAllObjectsChanged();
            }
        });
    }

    public void changesCommited(EditableContext context) {
    }

    public void errorOccured(EditableContext context, OmeaException ex) {
    }

    public void objectChanged(EditableContext context, final OmeaObjectId id) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // A single edited object is handled as a one-element change set, which announces
                // it and every traced result that read it.
                updateObjectsBecauseOfAccessed(Collections.singleton(id));
            }
        });
    }

    public void stateChanged(EditableContext context) {
    }

    /* Obsluga rozglaszania. */

    public void addObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        this.changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super OmeaObjectId> l) {
        this.changesSupport.removeObjectChangesListener(l);
    }

}

package torn.omea.framework.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
import torn.omea.gui.models.ObjectSetListener;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTransferSupport;

/**
 * A helper class that moves some of the responsibilities of <code>OmeaFunction</code>.
 * Supports notifying changes of objects. To use this class:
 * <ul>
 * <li>if calculating result, use <code>getTracer(id)</code> to obtain the
 *     tracer that traces all accessed objects,
 * <li>attach to objects model the bridge: each transfer immediately starts the
 *     fetch operation on a missing object, and if inside a fetch operation
 *     an unaccessible object is requested, another transfer happens,
 * <li>attach an <code>ObjectChangesListener</code> to this and use it to
 *     fire all changes
 * </ul>
 */
public class OmeaFunctionSupport extends ObjectTransferSupport
// TODO? przerobic interfejs, zeby w ogole nie zawieral funkcji.
// Przekazywanie zapytan o obiekty w gore trzeba przerobic i obslugiwac
// tutaj.
        implements ObjectChangesModel<OmeaObjectId>, ObjectSetListener<OmeaObjectId>,
                ContextListener, EditableContextListener {

    private final OmeaContext context;

    private final ObjectChangesSupport<OmeaObjectId> changesSupport
            = new ObjectChangesSupport<>();

    private final ObjectSetModel<OmeaObjectId> objects;

    public OmeaFunctionSupport(ObjectSetModel<OmeaObjectId> objects, OmeaContext context) {
        this.context = context;
        this.objects = objects;

        objects.addObjectSetListener(this);
        context.addContextListener(this);
        if (context instanceof EditableContext) {
            ((EditableContext) context).addEditableContextListener(this);
        }
    }

    public ObjectSetModel<OmeaObjectId> getObjects() {
        return this.objects;
    }

    public ObjectSpace getSpace() {
        return objects.getSpace();
    }

    /* Obsluga pobierania potrzebnych obiektow. */

    public void fetchObject(final OmeaObjectId source, final OmeaObjectId missing) {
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
        final Handler handler = idToHandler.get(id);
        return handler != null ? handler : new Handler(id);
    }

    private class Handler implements AccessionTracer {
        private ArrayList<OmeaObjectId> accessedObjects = null;
        private final OmeaObjectId id;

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
            accessedObjects.add(objectToListen);
        }

        public boolean updateIfAnyAccessedChanged(Collection<OmeaObjectId> changedIds, Iterator<Handler> useIteratorIfRemove) {
            if (changedIds.contains(id)) {
                useIteratorIfRemove.remove();
                return true;
            }
            if (accessedObjects == null) {
                return false;
            }
            final int s = accessedObjects.size();
            for (int i = 0; i < s; i++) {
                if (changedIds.contains(accessedObjects.get(i))) {
                    useIteratorIfRemove.remove();
                    return true;
                }
            }
            return false;
        }
    }

    /* Rozgloszenia o zmianach. */

    public void fireObjectChanged(OmeaObjectId id) {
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
        HashSet<OmeaObjectId> changedObjects = null;
        for (OmeaObjectId id : ids) {
            // ZOOM MANDATORY To to tak? Podejrzewam ze nie bardzo.
            if (objects.contains(id)) {
                if (changedObjects == null) {
                    changedObjects = new HashSet<>(5);
                }
                changedObjects.add(id);
            }
        }
        Iterator<Handler> handlerIterator = idToHandler.values().iterator();
        while (handlerIterator.hasNext()) {
            final Handler handler = handlerIterator.next();
            if (handler
                    .updateIfAnyAccessedChanged(ids, handlerIterator)) {
                if (changedObjects == null) {
                    changedObjects = new HashSet<>(5);
                }
                changedObjects.add(handler.getId());
            }
        }
        if (changedObjects != null) {
            for (OmeaObjectId changedObject : changedObjects) {
                fireObjectChanged(changedObject);
            }
        }
    }

    /**
     * Delegacja notyfikacji o zmianach.
     */
    public void contentChanged() {
        this.idToHandler.clear();
    }

    /* Delegacja notyfikacji o zmianach do rozglaszajacej czesci. */

    public void objectInserted(OmeaObjectId object) {
    }

    public void objectRemoved(OmeaObjectId object) {
        this.idToHandler.remove(object);
    }

    public void transactionCommited(final TransactionNotice notice) {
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
                fireAllObjectsChanged();
            }
        });
    }

    public void contextClosed() {
    }

    public void changesCanceled(EditableContext context) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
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

package torn.omea.framework.models;

import java.util.HashMap;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTransferSupport;
import torn.omea.gui.models.ResultUnavailableException;

/**
 * Model zawartosci, ktory mozna dowolnie konfigurowac funkcjami o
 * dowolnych argumentach.
 * 
 * @param <O> typ obiektow, dla ktorych ma dzialac model.
 */
public class DefaultContentModel<O> extends ObjectTransferSupport implements ObjectContentModel<O> {

    private final ObjectSpace space;

    public DefaultContentModel(ObjectSpace space) {
        this.space = space;
    }

    public ObjectSpace getSpace() {
        return this.space;
    }

    /**
     * Mapa ze slotow na functiony.
     */
    private final HashMap<String, ObjectFunctionModel<? super O, ?>> slots = new HashMap<>();

    /**
     * Dodaje nowy slot o podanym id, zastepujac poprzedni slot o tym samym id.
     */
    public void add(String id, ObjectFunctionModel<? super O, ?> function) {
        final ObjectFunctionModel<? super O, ?> old = slots.put(id, function);
        if (old != null) {
            old.removeObjectChangesListener(sharedChangesListener);
            dropAnotherTransfers(old);
        }
        function.addObjectChangesListener(sharedChangesListener);
        useAnotherTransfers(function);
    }

    public boolean containsSlot(String id) {
        return this.slots.containsKey(id);
    }

    public Class getSlotClass(String slot) {
        return this.slots.get(slot).getResultSpace().commonClass();
    }

    public boolean isSlotEditable(String slot) {
        return this.slots.get(slot).isEditable();
    }

    public Object getContent(O object, String slot) throws ResultUnavailableException {
        return this.slots.get(slot).getResult(object);
    }

    public void setContent(O object, String slot, Object value) {
        this.slots.get(slot).updateResult(object, value);
    }

    /**
     * Zwraca functiona o okreslonym id.
     */
    public ObjectFunctionModel<? super O, ?> extractSlot(String slot) {
        return this.slots.get(slot);
    }

    /* Obsluga eventow o zmianach obiektow. */

    private final ObjectChangesSupport<O> changesSupport = new ObjectChangesSupport<>();

    /**
     * Funkcjony obiektow rzeczywistych raportuja zmiany jako obiekty rzeczywiste
     * tego typu, czyli <code>Object</code>, podczas gdy oryginalnie to jest
     * <code>O</code>.
     */
    private final ObjectChangesListener<Object> sharedChangesListener = new ObjectChangesListener<Object>() {
        public void objectChanged(Object object) {
            if (space.isValid(object)) {
                DefaultContentModel.this.fireObjectChanged((O) object);
            }
        }

        public void allObjectsChanged() {
            DefaultContentModel.this.fireAllObjectsChanged();
        }
    };

    public void fireObjectChanged(O object) {
        changesSupport.fireObjectChanged(object);
    }

    public void fireAllObjectsChanged() {
        changesSupport.fireAllObjectsChanged();
    }

    public void addObjectChangesListener(ObjectChangesListener<? super O> l) {
        this.changesSupport.addObjectChangesListener(l);
    }

    public void removeObjectChangesListener(ObjectChangesListener<? super O> l) {
        this.changesSupport.removeObjectChangesListener(l);
    }

}

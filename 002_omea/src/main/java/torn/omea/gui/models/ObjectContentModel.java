/*
 * Gives access to named slots of objects in a space, with each slot also obtainable as a
 * standalone function over those objects.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectContentModel<O> extends ObjectTransferModel, ObjectChangesModel<O> {
    ObjectSpace getSpace();
    boolean containsSlot(String id);
    Class getSlotClass(String id);

    boolean isSlotEditable(String id);

    Object getContent(O object,String slot) throws ResultUnavailableException;
    void setContent(O object,String slot,Object value);

    ObjectFunctionModel<? super O,? extends Object> extractSlot(String slot);

}

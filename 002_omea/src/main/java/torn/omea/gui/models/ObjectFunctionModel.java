/*
 * A per-object function from a parameter space to a result space, optionally editable, that
 * reports changes per object.
 */
package torn.omea.gui.models;

import torn.omea.gui.ObjectSpace;

public interface ObjectFunctionModel<O,V> extends ObjectTransferModel, ObjectChangesModel<O> {
    ObjectSpace getParameterSpace();
    ObjectSpace getResultSpace();

    boolean isEditable();
    V getResult(O object) throws ResultUnavailableException;
    void updateResult(O object,Object value);
}

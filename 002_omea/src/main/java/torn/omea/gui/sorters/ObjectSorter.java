package torn.omea.gui.sorters;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectTransferModel;

/**
 * Orders the objects of its space; tells when an object's place may have changed.
 */
public interface ObjectSorter extends ObjectTransferModel, ObjectChangesModel {
    ObjectSpace getSpace();
    int compare(Object object1, Object object2);
}

/*
 * Hears a selector's selection change, whole or as items added or removed.
 */
package torn.omea.gui.selectors;

import java.util.Collection;

public interface SelectionListener {
    void selectionChanged();
    void someSelectionAdded(Collection items);
    void someSelectionRemoved(Collection items);
}

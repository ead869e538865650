/*
 * Told after the selected object changed, with the previous and next objects.
 */
package torn.omea.gui.selectors;

public interface SelectedObjectListener {
    void selectedObjectChanged(Object previous, Object next);
}

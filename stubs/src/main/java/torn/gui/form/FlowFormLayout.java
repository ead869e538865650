/* Small replacement for the maker's torn.gui library: the layout that keeps several fields on a line until nextLine(). */
package torn.gui.form;

public class FlowFormLayout {
}

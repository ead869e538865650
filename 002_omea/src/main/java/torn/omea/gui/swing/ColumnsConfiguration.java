/*
 * Keeps the columns in an ordered list that can grow. The constructor copies the given array's
 * elements into its own list, so a later insertColumn leaves the caller's array unchanged.
 */
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.Arrays;

/** The columns of a table: the content slot each shows, its title and widths (-1: not set). */
public class ColumnsConfiguration {

    public static class Column {
        final String slot;
        final String title;
        final int min, preferred, max;

        public Column(String slot, String title) {
            // All three widths stay at -1, which means unset.
            this(slot, title, -1, -1, -1);
        }

        public Column(String slot, String title, int min, int preferred, int max) {
            this.slot = slot;
            this.title = title;
            this.min = min;
            this.preferred = preferred;
            this.max = max;
        }
    }

    final ArrayList<Column> columns;

    public ColumnsConfiguration(Column[] columns) {
        this.columns = new ArrayList<Column>(Arrays.asList(columns));
    }

    public void insertColumn(int index, Column column) {
        // The index follows ArrayList.add rules, so 0 to size() is allowed and any other index
        // throws.
        columns.add(index, column);
    }
}

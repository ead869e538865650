package torn.omea.gui;

import java.util.Collections;
import java.util.Comparator;

/**
 * Comparators of the values models sort by; each puts null first.
 */
public class Comparators
{
    /** Compares the values' texts. */
    public final static Comparator default_ascending_toString = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 == null || o2 == null)
                return comparable.compare(o1, o2);
            return o1.toString().compareTo(o2.toString());
        }
    };

    /** Natural order of Comparable values. */
    public final static Comparator comparable = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 == null || o2 == null)
                return o1 == o2 ? 0 : o1 == null ? -1 : 1;
            return ((Comparable) o1).compareTo(o2);
        }
    };

    /** Comparable values of one class in their natural order, any other by their texts. */
    public final static Comparator default_ascending = new Comparator()
    {
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof Comparable && o2 != null && o1.getClass() == o2.getClass())
                return comparable.compare(o1, o2);
            return default_ascending_toString.compare(o1, o2);
        }
    };

    public final static Comparator default_descending = Collections.reverseOrder(default_ascending);
}

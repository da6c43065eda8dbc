package so.kernel.core.ht;

import java.util.Comparator;

/**
 * Orders the cell values of a historical table: null first, then by the values' natural order.
 */
class HTValueComparator implements Comparator<Object> {

    @SuppressWarnings("unchecked")
    @Override
    public int compare(Object o1, Object o2) {
        if (o1 == null || o2 == null) {
            // Two nulls are equal, and a null sorts before any value. Example: 3, null, 1 orders
            // as null, 1, 3.
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        }
        // Non-null values must be mutually Comparable, or a ClassCastException is thrown.
        return ((Comparable<Object>) o1).compareTo(o2);
    }
}

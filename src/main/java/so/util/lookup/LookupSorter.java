package so.util.lookup;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The rows of a LookupObject in the order of one column: values in natural order (Comparable),
 * nulls first or last, equal values in the delegate's order. init() rebuilds the order after the
 * delegate's data changed.
 */
public abstract class LookupSorter<T extends LookupObject> {

    private final T delegate;
    private final int sortColumn;
    private final Comparator<Object> comp;
    /** Sorted position to delegate row. */
    private volatile int[] order;

    @SuppressWarnings("unchecked")
    protected LookupSorter(T delegate, int sortColumn, boolean nilAtBeginning) {
        this.delegate = delegate;
        this.sortColumn = sortColumn;
        // Non-null values of the sort column must be mutually Comparable, or sorting throws
        // ClassCastException.
        Comparator<Object> natural = (a, b) -> ((Comparable<Object>) a).compareTo(b);
        this.comp = nilAtBeginning ? Comparator.nullsFirst(natural) : Comparator.nullsLast(natural);
        // A subclass's init override runs here, before the subclass's own fields are set.
        init();
    }

    protected void init() {
        int n = delegate.getRowCount();
        Object[] keys = new Object[n];
        // Boxed rows make Arrays.sort use its stable object sort, so equal values keep the
        // delegate's order.
        Integer[] rows = new Integer[n];
        for (int i = 0; i < n; i++) {
            keys[i] = delegate.getValueAt(i, sortColumn);
            rows[i] = i;
        }
        Arrays.sort(rows, (a, b) -> comp.compare(keys[a], keys[b]));
        int[] o = new int[n];
        for (int i = 0; i < n; i++) {
            o[i] = rows[i];
        }
        // Published only when fully built. A caller already holding the old array keeps using it.
        order = o;
    }

    /** True once the order is built. */
    public boolean isReady() {
        return order != null;
    }

    public int getSortedColumn() {
        return sortColumn;
    }

    /** Value of the row at sorted position row. */
    public Object getValueAt(int row, int column) {
        // row is a sorted position and is mapped to the delegate row.
        return delegate.getValueAt(order[row], column);
    }

    /**
     * Sorted position of a row holding value in column, or -1. In the sorted column it is the
     * first such row; in another column the delegate's look-up is mapped to its sorted position.
     */
    public int indexOf(Object value, int column) {
        // Read once, so one call never mixes two orders.
        int[] o = order;
        if (column != sortColumn) {
            int row = delegate.indexOf(value, column);
            // Linear scan. A delegate result of -1 skips the loop.
            for (int i = 0; row >= 0 && i < o.length; i++) {
                if (o[i] == row) {
                    return i;
                }
            }
            return -1;
        }
        int i = lowerBound(o, value);
        return i < o.length && comp.compare(delegate.getValueAt(o[i], sortColumn), value) == 0 ? i : -1;
    }

    /**
     * Sorted position where a row holding value would go: before the first row not lower than it.
     * Only the sorted column has an insertion point; any other column gives -1.
     */
    public int whereInsert(Object value, int column) {
        // Example: sorted values 1, 3, 3, 5 give 1 for value 3, 3 for value 4 and 4 for value 6.
        return column == sortColumn ? lowerBound(order, value) : -1;
    }

    private int lowerBound(int[] o, Object value) {
        int lo = 0;
        int hi = o.length;
        while (lo < hi) {
            // >>> keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (comp.compare(delegate.getValueAt(o[mid], sortColumn), value) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}

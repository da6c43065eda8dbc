package so.util.lookup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LookupSorterTest {

    /** Rows of {name, number}; look-ups by linear scan in row order. */
    static class Rows implements LookupObject {
        final List<Object[]> rows = new ArrayList<Object[]>();

        Rows add(String name, Integer n) {
            rows.add(new Object[] { name, n });
            return this;
        }

        public int getRowCount() {
            return rows.size();
        }

        public Object getValueAt(int row, int column) {
            return rows.get(row)[column];
        }

        public int indexOf(Object value, int column) {
            return firstIndexOf(value, column, 0);
        }

        public int firstIndexOf(Object value, int column) {
            return firstIndexOf(value, column, 0);
        }

        public int firstIndexOf(Object value, int column, int from) {
            for (int i = from; i < rows.size(); i++) {
                if (value.equals(rows.get(i)[column])) {
                    return i;
                }
            }
            return -1;
        }

        public int whereInsert(Object value, int column) {
            return -1;
        }
    }

    static class Sorter extends LookupSorter<Rows> {
        Sorter(Rows rows, boolean nilAtBeginning) {
            super(rows, 1, nilAtBeginning);
        }
    }

    private static List<Object> names(Sorter s, int n) {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < n; i++) {
            l.add(s.getValueAt(i, 0));
        }
        return l;
    }

    @Test
    void sortsByColumnWithNilsAndStableTies() {
        Rows rows = new Rows().add("a", 5).add("b", null).add("c", 2).add("d", 5).add("e", 9);
        Sorter first = new Sorter(rows, true);
        assertEquals(Arrays.asList("b", "c", "a", "d", "e"), names(first, 5));
        assertEquals(Arrays.asList("c", "a", "d", "e", "b"), names(new Sorter(rows, false), 5));
        assertEquals(1, first.getSortedColumn());

        assertEquals(2, first.indexOf(5, 1));
        assertEquals(0, first.indexOf(null, 1));
        assertEquals(-1, first.indexOf(4, 1));
        assertEquals(2, first.whereInsert(4, 1));
        assertEquals(5, first.whereInsert(10, 1));
        assertEquals(-1, first.whereInsert("a", 0));
        // another column: the delegate's row mapped to its sorted position
        assertEquals(3, first.indexOf("d", 0));
        assertEquals(-1, first.indexOf("z", 0));

        rows.add("f", 1);
        first.init();
        assertEquals(Arrays.asList("b", "f", "c", "a", "d", "e"), names(first, 6));
    }
}

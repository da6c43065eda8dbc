package so.aref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SortArefObjectTest {

    /** One-column table over a list; setRows fires "data". */
    private static class ListArefObject extends AbstractArefObject {
        private List<Object> rows;

        ListArefObject(Object... rows) {
            this.rows = Arrays.asList(rows);
        }

        void setRows(Object... newRows) {
            int old = rows.size();
            rows = Arrays.asList(newRows);
            fireDataChanged(old, rows.size());
        }

        public int getSortedColumn() { return -1; }
        public boolean supportSort(int column) { return true; }
        public int getColumnCount() { return 1; }
        public String getColumnName(int column) { return "C"; }
        public int getRowCount() { return rows.size(); }
        public Object getValueAt(int row, int column) { return rows.get(row); }
        protected int indexOfImpl(Object value, int column) { return rows.indexOf(value); }
        protected int firstIndexOfImpl(Object value, int column, int from) { return -1; }
        protected int whereInsertImpl(Object value, int column) { return -1; }
        protected boolean isReady() { return true; }
        protected void addTask(Runnable task) { task.run(); }
    }

    private static List<Object> values(ArefObject o) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < o.getRowCount(); i++) {
            l.add(o.getValueAt(i, 0));
        }
        return l;
    }

    @Test
    void nilsFirstOrLastLookupsInSortedOrderAndResortOnData() {
        ListArefObject base = new ListArefObject("c", null, "a", "b", "a");
        SortArefObject first = new SortArefObject(base, 0, true);
        SortArefObject last = new SortArefObject(base, 0, false);
        assertEquals(Arrays.asList(null, "a", "a", "b", "c"), values(first));
        assertEquals(Arrays.asList("a", "a", "b", "c", null), values(last));
        assertEquals(0, first.getSortedColumn());

        assertEquals(1, first.indexOf("a", 0));
        assertEquals(2, first.firstIndexOf("a", 0, 2));
        assertEquals(-1, first.firstIndexOf("a", 0, 3));
        assertEquals(-1, first.indexOf("x", 0));
        assertEquals(1, first.whereInsert("a", 0));
        assertEquals(5, first.whereInsert("d", 0));
        assertEquals(0, last.whereInsert("0", 0));

        List<Object> events = new ArrayList<>();
        first.addPropertyChangeListener(e -> events.add(e.getNewValue()));
        base.setRows("z", "y");
        assertEquals(Arrays.asList("y", "z"), values(first));
        assertEquals(List.of(2), events);
    }
}

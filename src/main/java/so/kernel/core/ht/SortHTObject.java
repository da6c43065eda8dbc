/*
 * Presents its parent's rows ordered by one column through a LookupSorter, which reads the parent
 * through an inner LookupObject adapter. Value reads and lookups go through the sorter, and the
 * adapter passes lookups on to the parent's own indexOfImpl and whereInsertImpl. Each data change
 * rebuilds the sorter before listeners are told. The parent can be given directly, taken from a
 * model, or be a snapshot view sorted by a second column.
 */
package so.kernel.core.ht;

import so.util.lookup.LookupObject;
import so.util.lookup.LookupSorter;

public class SortHTObject extends ProxyHTObject {

    public SortHTObject(HTObject delegate, int scolumn, boolean nilAtBeginning) {
	super(delegate);
	sorter = new LookupSorterImpl(new LookupObjectImpl(), scolumn, nilAtBeginning);
    }

    public SortHTObject(DefaultHistorizeModel model, int scolumn, boolean nilAtBeginning) {
	super(model.getHTObject());
	sorter = new LookupSorterImpl(new LookupObjectImpl(), scolumn, nilAtBeginning);
    }

    public SortHTObject(SnapshotObject so1, int scolumn, int secondColumn, boolean nilAtBeginning) {
        super(so1.getViewObject(secondColumn));
        sorter = new LookupSorterImpl(new LookupObjectImpl(), scolumn, nilAtBeginning);
    }

    protected int indexOfImpl(Object value, int column) {
	return sorter.indexOf(value, column);
    }

    protected int whereInsertImpl(Object value, int column) {
	return sorter.whereInsert(value, column);
    }

    private class LookupObjectImpl implements LookupObject {

        @Override
        public int getRowCount() {
            return SortHTObject.this.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int sortColumn) {
            // Calls ProxyHTObject's getValueAt for raw parent values, not this class's override,
            // which reads through the sorter.
            return SortHTObject.super.getValueAt(row, sortColumn);
        }

        @Override
        public int indexOf(Object value, int column) {
            return SortHTObject.this.getParent().indexOfImpl(value, column);
        }

        @Override
        public int firstIndexOf(Object value, int column) {
            return indexOf(value, column);
        }

        @Override
        public int firstIndexOf(Object value, int column, int from) {
            // Only a search from the first row is supported; any other start throws.
            if (from == 0) {
        	return indexOf(value, column);
            }
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public int whereInsert(Object value, int column) {
            return SortHTObject.this.getParent().whereInsertImpl(value, column);
        }
    }

    public boolean isReady() {
	// Ready only when both the parent and the sorter report ready.
	if (super.isReady()){
	    return sorter.isReady();
	}
	return false;
    }

    private static class LookupSorterImpl extends LookupSorter<LookupObject> {

        LookupSorterImpl(LookupObject delegate, int scolumn, boolean nilAtBeginning) {
            super(delegate, scolumn, nilAtBeginning);
        }

        /**
         * Exposes the sorter's init so fireDataChanged can rebuild it.
         */
        void reinit() {
            init();
        }
    }

    public int getSortedColumn() {
        return sorter.getSortedColumn();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return sorter.getValueAt(rowIndex, columnIndex);
    }

    protected void fireDataChanged(int oldRows, int newRows) {
	// Rebuilt before super fires so listeners see the new order.
	sorter.reinit();
	super.fireDataChanged(oldRows, newRows);
    }

    private final LookupSorterImpl sorter;
}

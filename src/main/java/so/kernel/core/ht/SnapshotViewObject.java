/*
 * A view of one snapshot for one sort column, created with no parent and given its HTObject later
 * by its SnapshotObject. With no parent it takes the column count and names from the snapshot's
 * TableInfo and reports zero rows.
 */
package so.kernel.core.ht;

public class SnapshotViewObject extends ProxyHTObject {
    private final SnapshotObject  parent;
    private final int sortColumn;

    SnapshotViewObject(SnapshotObject parent, int sortColumn) {
	super(null);
	this.parent = parent;
	this.sortColumn = sortColumn;
    }

    void setHTObject(HTObject abstractHTObject) {
	int old, nval;
	synchronized(this) {
	    // Old and new counts are taken under one lock, so one event covers the switch, e.g. 120
	    // rows to no parent fires (120, 0).
	    old = getRowCount();
	    super.setParent(abstractHTObject);
	    nval = getRowCount();
	}
	fireDataChanged(old, nval);
    }

    @Override
    public synchronized int getColumnCount() {
        if (getParent() != null) {
            return super.getColumnCount();
        }
        return parent.getTableInfo().getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        if (getParent() != null) {
            return super.getColumnName(column);
        }
        return parent.getTableInfo().getColumn(column);
    }

    @Override
    public int getRowCount() {
        if (getParent() != null) {
            return super.getRowCount();
        }
        return 0;
    }

    public int getSortedColumn() {
        return sortColumn;
    }
}

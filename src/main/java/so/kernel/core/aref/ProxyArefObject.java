/*
 * ArefObject that forwards reads to a replaceable parent and relays the parent's changes: "data"
 * events become fireDataChanged with the old and new row counts, and "refresh" events call
 * refresh. With no parent, it behaves as an empty table: zero rows and columns, sorted column -1,
 * no sort support, and -1 from searches. setParent moves the listener from the old parent to the
 * new one, so only the current parent's events reach the proxy.
 */
package so.kernel.core.aref;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import so.aref.AbstractArefObject;
import so.aref.ArefObject;

/**
 * Обертка для ArefObject
 */
public class ProxyArefObject extends AbstractArefObject {
    private ArefObject parent;
    
    /**
     * There is one listener instance per proxy, so setParent can remove it from the old parent.
     * The "data" event values are cast to Number and read as row counts.
     */
    private final PropertyChangeListener PCL = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("data".equals(evt.getPropertyName())) {
                int oldRows = ((Number)evt.getOldValue()).intValue();
                int newRows = ((Number)evt.getNewValue()).intValue();
                fireDataChanged(oldRows, newRows);
            } else if ("refresh".equals(evt.getPropertyName())) {
                refresh();
            }
        }
    };
    
    protected ProxyArefObject(ArefObject parent) {
        this.parent = parent;
        if (parent!=null)
            parent.addPropertyChangeListener(PCL);
    }

    protected ArefObject getParent() {
        return parent;
    }
    
    protected void setParent(ArefObject aParent) {
        // Done under the proxy's lock, so the locked reads below see either the old parent or the
        // new one.
        synchronized (this) {
            if (parent!=null)
                parent.removePropertyChangeListener(PCL);
            parent = aParent;
            if (aParent!=null)
                aParent.addPropertyChangeListener(PCL);
        }
    }
    
    @Override
    public int getSortedColumn() {
        synchronized (this) {
            return parent!=null ? parent.getSortedColumn() : -1;
        }
    }

    @Override
    public boolean supportSort(int column) {
        synchronized (this) {
            return parent!=null && parent.supportSort(column);
        }
    }

    @Override
    public int getColumnCount() {
        synchronized (this) {
            return parent!=null ? parent.getColumnCount() : 0;
        }
    }

    @Override
    public String getColumnName(int column) {
        synchronized (this) {
            if (parent==null)
                throw new ArrayIndexOutOfBoundsException(column);
            return parent.getColumnName(column);
        }
    }

    @Override
    public int getRowCount() {
        synchronized (this) {
            return parent!=null ? parent.getRowCount() : 0;
        }
    }

    @Override
    public Object getValueAt(int row, int column) {
        synchronized (this) {
            // Bounds are checked against this proxy's own counts; calling getRowCount while
            // holding the lock works because the monitor is reentrant. With no parent, the row
            // count is 0, so any row fails here before parent is used.
            if (row<0 || row>=getRowCount())
                throw new IllegalArgumentException("The row is out of boulds. row=" + row + " rows count=" + getRowCount());
            if (column<0 || column>=getColumnCount())
                throw new IllegalArgumentException("The column is out of boulds. column=" + column + " columns counts=" + getColumnCount());
            return parent.getValueAt(row,column);
        }
    }
    
    protected int indexOfImpl(Object value, int column) {
        // The parent is read once into a local without locking, so a concurrent setParent cannot
        // turn it null between the check and the call.
        ArefObject p = parent;
        return p!=null ? p.indexOf(value,column) : -1;
    }

    protected int firstIndexOfImpl(Object value, int column, int from) {
        ArefObject p = parent;
        return p!=null ? p.firstIndexOf(value,column,from) : -1;
    }

    protected int whereInsertImpl(Object value, int column) {
        ArefObject p = parent;
        return p!=null ? p.whereInsert(value,column) : -1;
    }

    protected boolean isReady() {
        // The base proxy throws here; AbstractArefSnapshotViewObject overrides both isReady and
        // addTask.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    protected void addTask(Runnable task) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}

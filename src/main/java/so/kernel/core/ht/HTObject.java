/*
 * Base of a row-and-column table that notifies property listeners when its row count changes.
 * indexOf and whereInsert check the column range and the empty case themselves, so the indexOfImpl
 * and whereInsertImpl hooks run only with a valid column and at least one row.
 */
package so.kernel.core.ht;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Comparator;

public abstract class HTObject {
    protected static final Comparator<?> COMP = new HTValueComparator();
    public static final String DATA_CHANGED = "data";
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    protected HTObject() {
    }

    public abstract int getSortedColumn();
    public abstract int getColumnCount();
    public abstract String getColumnName(int column);
    public abstract int getRowCount();
    public abstract Object getValueAt(int row, int column);
    protected abstract int indexOfImpl(Object value, int column);
    protected abstract int whereInsertImpl(Object value, int column);
    protected abstract boolean isReady();
    protected abstract void addTask(Runnable task);
    public abstract void runReaderTask(Runnable task);
    public abstract boolean addReaderTask(Runnable task);

    /**
     * Example: column 7 on a four-column table, or any column on an empty table, gives -1.
     */
    public final int indexOf(Object value, int column, Comparator<?> comp) {
        if (column < 0 || column >= getColumnCount()) {
            return -1;
        } else {
            if (getRowCount() == 0) {
                return -1;
            }

            return indexOfImpl(value, column);
        }
    }

    /**
     * That functions return where can be inserted
     * the raw with value
     */
    public int whereInsert(Object value, final int column, final Comparator<?> comp) {
        // An invalid column gives -1, while an empty table gives 0, the first row, as the
        // insertion point.
        if (column < 0 || column >= getColumnCount()) {
            return -1;
        } else {
            if (getRowCount() == 0) {
                return 0;
            }
            return whereInsertImpl(value, column);        
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * PropertyChangeSupport drops the event when both boxed counts are equal, so
     * fireDataChanged(3,3) notifies nobody.
     */
    protected void fireDataChanged(int oldRows, int newRows) {
        propertyChangeSupport.firePropertyChange(DATA_CHANGED, oldRows, newRows);
    }
}

/*
 * Forwards table queries, sorted-column and lookup calls, and task scheduling to a replaceable
 * parent HTObject, and re-fires the parent's "data" property changes as its own data-changed
 * notifications. The parent may be null: counts then read zero, the sorted column reads -1, added
 * tasks are held until a parent is set, and reader tasks run at once on the caller's thread.
 * setParent moves the listener from the old parent to the new one under this object's lock, then
 * hands any held tasks to the new parent.
 */
package so.kernel.core.ht;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

public class ProxyHTObject extends HTObject {
    private HTObject parent;
    /**
     * Tasks added while there is no parent, kept in arrival order; null until the first such task.
     */
    private List<Runnable> tasks;

    protected ProxyHTObject(HTObject parent) {
	this.parent = parent;
	if (parent != null) {
	    // Registers so that the parent's data changes reach this proxy's own listeners.
	    parent.addPropertyChangeListener(PCL);
	}
    }

    protected HTObject getParent() {
	return parent;
    }

    protected void setParent(HTObject parent) {
	synchronized(this) {
	    if (this.parent != null) {
		this.parent.removePropertyChangeListener(PCL);
	    }
	    this.parent = parent;
	    if (parent == null) {
		return;
	    }
	    parent.addPropertyChangeListener(PCL);
	}
	// Reached only with a non-null parent; held tasks go to it in arrival order, then the queue is
	// dropped so later tasks go straight to the parent.
	if (tasks != null) {
	    for(Runnable task: tasks) {
		parent.addTask(task);
	    }
	    tasks.clear();
	    tasks = null;
	}
    }

    /**
     * Reacts only to "data" events, treating the old and new values as row counts.
     */
    private final PropertyChangeListener PCL = new PropertyChangeListener() {

	public void propertyChange(PropertyChangeEvent evt) {
	    if ("data".equals(evt.getPropertyName())) {
		int oldRows = ((Number) evt.getOldValue()).intValue();
		int newRows = ((Number) evt.getNewValue()).intValue();
		fireDataChanged(oldRows, newRows);
	    }
	}
    };

    public synchronized int getSortedColumn() {
	return parent != null? parent.getSortedColumn(): -1;
    }

    public synchronized int getColumnCount() {
	return parent != null? parent.getColumnCount(): 0;
    }

    public synchronized String getColumnName(int column) {
	if (parent != null) {
	    return parent.getColumnName(column);
	} else {
	    // Without a parent there are no columns, so any index is out of range.
	    throw new ArrayIndexOutOfBoundsException(column);
	}
    }

    public synchronized int getRowCount() {
	return parent != null? parent.getRowCount(): 0;
    }

    public synchronized Object getValueAt(int row, int column) { 
	// In this class, with no parent the row count is 0, so every row fails here before parent is
	// used.
	if (row < 0 || row >= getRowCount()) {
	    throw new IllegalArgumentException("The row is out of bounds. row=" + row + " rows count=" + getRowCount());
	}
	if (column < 0 || column >= getColumnCount()) {
	    throw new IllegalArgumentException("The column is out of bounds. column=" + column + " columns counts=" + getColumnCount());
	}
	return parent.getValueAt(row, column);
    }

    /**
     * Requires a parent to be set.
     */
    protected int indexOfImpl(Object value, int column) {
	return parent.indexOfImpl(value, column);
    }

    protected int whereInsertImpl(Object value, int column) {
	return parent.whereInsertImpl(value, column);
    }

    public boolean isReady() {
	HTObject p;
	synchronized(this) {
	    if (parent == null) {
		return false;
	    }
	    p = parent;
	}
	// The parent is read under the lock but queried outside it, so the parent's own locking does
	// not run inside this one.
	return p.isReady();
    }

    public void addTask(Runnable task) {
	HTObject p;
	synchronized(this) {
	    if (parent == null) {
		if (tasks == null) {
		    tasks = new LinkedList<Runnable>();
		}
		tasks.add(task);
		return;
	    }
	    p = parent;
	}
	p.addTask(task);
    }

    public void runReaderTask(Runnable task) {
	if (task == null) {
	    throw new IllegalArgumentException("argument task is null");
	}
	HTObject p;
	synchronized(this) {
	    p = parent;
	}
	if (p != null) {
	    p.runReaderTask(task);
	} else {
	    // With no parent the task runs synchronously on the calling thread.
	    task.run();
	}
    }

    public boolean addReaderTask(Runnable task) {
	if (task == null) {
	    throw new IllegalArgumentException("argument task is null");
	}
	HTObject p;
	synchronized(this) {
	    p = parent;
	}
	if (p != null) {
	    return p.addReaderTask(task);
	} else {
	    task.run();
	    // Without a parent the task has already run and is reported as accepted.
	    return true;
	}
    }
}

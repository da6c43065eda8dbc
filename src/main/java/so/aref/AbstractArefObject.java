package so.aref;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of the aref objects: the property change support and the range checks of the lookups,
 * which return -1 for a column out of range or an empty table (whereInsert gives 0 for an empty table)
 * before asking the Impl methods.
 */
public abstract class AbstractArefObject implements ArefObject {
	/**
	 * These names must match the strings that SortArefObject listens for: "data" and "refresh".
	 */
	private static final String DATA_CHANGED = "data";
	private static final String REFRESH = "refresh";
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	protected AbstractArefObject() {
	}

	protected abstract int indexOfImpl(Object value, int column);
	protected abstract int firstIndexOfImpl(Object value, int column, int from);
	protected abstract int whereInsertImpl(Object value, int column);
	protected abstract boolean isReady();
	protected abstract void addTask(Runnable task);

	/**
	 * Final, so the range checks always run first. The Impl methods may assume a valid column and
	 * at least one row.
	 */
	public final int indexOf(Object value, int column) {
		if (column < 0 || column >= getColumnCount() || getRowCount() == 0) {
			return -1;
		}
		return indexOfImpl(value, column);
	}

	public final int firstIndexOf(Object value, int column, int from) {
		if (column < 0 || column >= getColumnCount() || getRowCount() == 0) {
			return -1;
		}
		return firstIndexOfImpl(value, column, from);
	}

	/**
	 * With an empty table the insert position is 0, not -1; a column out of range still gives -1.
	 */
	public final int whereInsert(Object value, int column) {
		if (column < 0 || column >= getColumnCount()) {
			return -1;
		}
		if (getRowCount() == 0) {
			return 0;
		}
		return whereInsertImpl(value, column);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		propertyChangeSupport.removePropertyChangeListener(l);
	}

	/**
	 * Nothing is fired when the old and new row counts are equal.
	 */
	protected void fireDataChanged(int oldRows, int newRows) {
		propertyChangeSupport.firePropertyChange(DATA_CHANGED, oldRows, newRows);
	}

	/**
	 * Tells the listeners that the content was reloaded.
	 */
	protected void refresh() {
		// Old and new are both null, and PropertyChangeSupport fires that case, so a refresh is
		// always sent.
		propertyChangeSupport.firePropertyChange(REFRESH, null, null);
	}
}

package so.aref;

import java.beans.PropertyChangeListener;

/**
 * Read-only table of a reference or historized table snapshot. Fires "data" (old and new row
 * counts as Numbers) and "refresh" property changes; getSortedColumn is -1 when unsorted.
 */
public interface ArefObject {
	void addPropertyChangeListener(PropertyChangeListener l);
	void removePropertyChangeListener(PropertyChangeListener l);
	int getSortedColumn();
	boolean supportSort(int column);
	int getColumnCount();
	String getColumnName(int column);
	int getRowCount();
	Object getValueAt(int row, int column);
	int indexOf(Object value, int column);
	/**
	 * from is the first row searched; the result is -1 when no row from there on holds the value.
	 */
	int firstIndexOf(Object value, int column, int from);
	/** Row at which a row with the value would be inserted to keep the sort order. */
	int whereInsert(Object value, int column);
}

package so.aref.db;

import so.aref.Row;

/**
 * Reads rows of a stored table by row id (FSIndex.getRowId).
 */
public interface FSLoader {
	FSIndex getIndex();
	int getRowCount();
	/**
	 * Fills the given row in place instead of returning a new one.
	 */
	boolean loadRow(int rowId, Row row);
}

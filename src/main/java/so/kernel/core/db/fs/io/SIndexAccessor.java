package so.kernel.core.db.fs.io;

import java.io.IOException;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;

/**
 * <p>
 * Base access for the secondary index.
 * </p>
 */
public interface SIndexAccessor extends IOAccessor {
	/**
	 * Turns a secondary index position into the row number stored there.
	 */
	int convertToRow(int position) throws IOException;

	/**
	 * Batch form of convertToRow, giving one row number for each entry of positions.
	 */
	int[] convertToRows(int[] positions) throws IOException;

	/**
	 * Converts len consecutive positions starting at start into row numbers.
	 */
	int[] convertToRows(int start, int len) throws IOException;

	/**
	 * <p>
	 * Inserts a new row into secondary indexes, for the specified column.
	 * </p>
	 * 
	 * @param table
	 *            the table where insert the row.
	 * @param data
	 *            the table data file.
	 * @param idxAcc
	 *            the row index file.
	 * @param row
	 *            the inserted value into the table data.
	 * @param position
	 *            the position of the value.
	 * @param rowIndex
	 *            the row index to used to index the new inserted row.
	 * @return the position of the inserted value.
	 */
	int insertRow(FSTable table, RowsDataAccessor data,
			RowsIndexAccessor idxAcc, Row row, int position, int rowIndex)
			throws IOException;

	/**
	 * <p>
	 * Inserts a new row into secondary indexes, for the specified column.
	 * </p>
	 * 
	 * @param table
	 *            the table where insert the row.
	 * @param data
	 *            the table data file.
	 * @param idxAcc
	 *            the row index file.
	 * @param row
	 *            the inserted value into the table data.
	 * @param position
	 *            the position of the value.
	 * @param rowIndex
	 *            the row index to used to index the new inserted row.
	 * @return the position of the inserted value.
	 */
	int insertRow(FSTable table, RowsDataAccessor data,
			RowsIndexAccessor idxAcc, Object[] row, int position, int rowIndex)
			throws IOException;

	/**
	 * <p>
	 * Finds the index of <code>Row</code>.
	 * </p>
	 * 
	 * @param table
	 *            the table where search.
	 * @param data
	 *            the data accessor.
	 * @param idxAcc
	 *            the row index accessor.
	 * @param row
	 *            the row to find.
	 * @param columIndex
	 *            the column index when the order.
	 * @param position
	 *            the position.
	 * @return the index of the row.
	 */
	int findPosition(FSTable table, RowsDataAccessor data,
			RowsIndexAccessor idxAcc, Row row, int columIndex, int position)
			throws IOException;

	/**
	 * <p>
	 * Finds the greater index of <code>Row</code>. If the row doesn't exists
	 * returns the next greater value otherwise returns the row.
	 * </p>
	 * 
	 * @param table
	 *            the table where search.
	 * @param data
	 *            the data accessor.
	 * @param idxAcc
	 *            the row index accessor..
	 * @param row1Value
	 *            the row to find.
	 * @param columnIndex
	 *            the column index to search.
	 * @param sortIndex
	 *            the column index when the row is ordered.
	 * @return the index of the row.
	 */
	int findPositionGT(FSTable table, RowsDataAccessor data,
			RowsIndexAccessor idxAcc, Object row1Value, int columnIndex,
			int sortIndex) throws IOException;

	/**
	 * <p>
	 * Flushes the secondary index values.
	 * </p>
	 * 
	 * @param values
	 *            the values to flush.
	 * @param len
	 *            the number of element to flush.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void flush(int[][] values, int len) throws IOException;

	/**
	 * <p>
	 * Inserts a new row into secondary indexes, for the specified column.
	 * </p>
	 * 
	 * @param position
	 *            the position of the value.
	 * @param rowIndex
	 *            the row index to used to index the new inserted row.
	 */
	void append(int position, int rowIndex) throws IOException;

	/**
	 * Prepares a bulk build for size entries; add and then flush are expected to follow it.
	 */
	void init(int size) throws IOException;

	/**
	 * Appends rowIndex to the bulk build that init started.
	 */
	void add(int rowIndex) throws IOException;

	/**
	 * Writes out the entries gathered by add since the last init.
	 */
	void flush() throws IOException;
}

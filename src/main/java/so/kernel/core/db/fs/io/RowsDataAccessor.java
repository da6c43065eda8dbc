package so.kernel.core.db.fs.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;
import so.util.HashMapInt;

/**
 * <p>
 * Interface used to access the rows data.
 * </p>
 */
public interface RowsDataAccessor extends IOAccessor {
	/**
	 * <p>
	 * Returns the requested row.
	 * </p>
	 * 
	 * @param table
	 *            the requested {@link FSTable}.
	 * @param pos
	 *            the position of the row.
	 * @param row
	 *            where the result will be stored.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void getRow(FSTable table, int pos, Row row) throws IOException;

	/**
	 * <p>
	 * Return the temporary buffer size.
	 * </p>
	 * 
	 * @return the temporary buffer size.
	 */
	int getBufferSize();

	/**
	 * <p>
	 * Returns the temporary buffer.
	 * </p>
	 * 
	 * @return the temporary buffer.
	 */
	HashMapInt<Integer> getTmpMap();

	/**
	 * <p>
	 * Retrieves the Object at <code>rowIndex</code>,
	 * <code>columnIndex</code> cell of <code>table</code>.
	 * </p>
	 * 
	 * @param table
	 *            the requested {@link FSTable}.
	 * @param rowIndex
	 *            the row index.
	 * @param columnIndex
	 *            the column index.
	 * @return the object.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	Object getValue(FSTable table, int rowIndex, int columnIndex)
			throws IOException;

	/**
	 * <p>
	 * Loads the <code>pageIndexes</code> of <code>table</code> into
	 * <code>rowsBuf</code>.
	 * </p>
	 * 
	 * @param table
	 *            the table.
	 * @param rowsBuf
	 *            the buffer where store the result.
	 * @param pageIndexes
	 *            the indexes to load.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void loadPage(FSTable table, Row[] rowsBuf, int[] pageIndexes)
			throws IOException;

	/**
	 * <p>
	 * Loads the <code>pageIndexes</code> of <code>table</code> starting from
	 * <code>startIndex</code> for <code>len</code> place into
	 * <code>rowsBuf</code>.
	 * </p>
	 * 
	 * @param table
	 *            the table.
	 * @param rowsBuf
	 *            the buffer where store the result.
	 * @param pageIndexes
	 *            the indexes to load.
	 * @param startIndex
	 *            the start index.
	 * @param len
	 *            the maximum length.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void loadPage(FSTable table, Row[] rowsBuf, int[] pageIndexes,
			int startIndex, int len) throws IOException;

	/**
	 * <p>
	 * Inserts the <code>row</code> into <code>table</code>.
	 * </p>
	 * 
	 * @param table
	 *            the table.
	 * @param row
	 *            the row to insert.
	 * @return the position of the inserted row.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int insertRow(FSTable table, Row row) throws IOException;

	/**
	 * <p>
	 * Inserts the <code>rows</code> into <code>table</code>.
	 * </p>
	 * 
	 * @param table
	 *            the table.
	 * @param rows
	 *            the rows to insert.
	 * @return the positions of the inserted rows.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int[] insertRow(FSTable table, Object[][] rows) throws IOException;

	/**
	 * <p>
	 * Inserts one row to the table.
	 * </p>
	 * 
	 * @param table
	 *            the table where insert data.
	 * @param values
	 *            the values of the row to add to the table.
	 * @return the position of the inserted value.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int insert(FSTable table, Object[] values) throws IOException;

	/**
	 * <p>
	 * Compact table rows.
	 * </p>
	 * 
	 * @param table
	 *            the table to compact.
	 * @param rowsIndex
	 *            the row index stream.
	 * @param out
	 *            the compacted data stream.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void compact(FSTable table, RowsIndexAccessor rowsIndex, DataOutputStream out)
			throws IOException;

	/**
	 * <p>
	 * Decompact table rows.
	 * </p>
	 * 
	 * @param table
	 *            the table to decompact.
	 * @param rowsIndex
	 *            the row index stream.
	 * @param in
	 *            the input stream.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void decompact(FSTable table, RowsIndexAccessor rowsIndex, DataInputStream in)
			throws IOException;
}

package so.kernel.core.db.fs.io;

import java.io.IOException;

/**
 * <p>
 * Base interface of the index accessor.
 * </p>
 */
public interface RowsIndexAccessor extends IOAccessor {
	/**
	 * <p>
	 * Returns the index position of <code>rowNum</code>.
	 * </p>
	 * 
	 * @param rowNum
	 *            the row number.
	 * @return the index position.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int getPosition(int rowNum) throws IOException;

	/**
	 * <p>
	 * Returns the list of indexes of <code>rowsNum</code>.
	 * </p>
	 * 
	 * @param rowsNum
	 *            the list of rows number.
	 * @return the list of indexes.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int[] getPosition(int[] rowsNum) throws IOException;

	/**
	 * <p>
	 * Returns the list of indexes of <code>start</code>, for
	 * <code>len</code> place..
	 * </p>
	 * 
	 * @param start
	 *            the row number.
	 * @param len
	 *            the maximum number to retrieve.
	 * @return the list of indexes.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	int[] getPosition(int start, int len) throws IOException;

	/**
	 * Adds an index entry for the row at rowIndex and returns the resulting position.
	 */
	int insertRow(int rowIndex) throws IOException;

	/**
	 * Batch form of insertRow, giving one result for each entry of rowIndexes.
	 */
	int[] insertRows(int[] rowIndexes) throws IOException;

	/**
	 * Resets the rows index held by this accessor.
	 */
	void reset() throws IOException;
}

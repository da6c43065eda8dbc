package so.aref.db.spi;

import java.util.Date;

import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;

/**
 * The rows of a table, or of one snapshot of a historized table.
 */
public interface FSDataTableViewSpi extends FSTableViewSpi {
	int getRowCount();
	Date getTimestamp();
	FSIndex sortBy(int sortedColumn);
	FSLoader loader(FSIndex index);
	/**
	 * Changes go between startTransaction and commitTransaction of the view.
	 */
	boolean insertRow(TableRow row);
	boolean updateRow(TableRow row, int index0);
	/** index0 -1: the row is looked up by its key. */
	boolean deleteRow(TableRow row, int index0);
	boolean deleteAll();
	void updateTimestamp(Date timestamp);
}

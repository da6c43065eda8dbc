/*
 * Contract for row data storage: rows are read by a long row id, written through add, update and
 * delete calls, and bulk-replaced or copied from another data accessor. The writing methods return
 * long row ids, and the bulk methods return one per row.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;
import java.util.Iterator;

import so.aref.Row;
import so.aref.TableRow;
import so.util.HashMapInt;

public interface ArefRowsDataAccessor extends ArefIOAccessor {

    int getBufferSize();

    HashMapInt<Integer> getTmpMap();

    /**
     * Fills the caller's Row object rather than returning a new one.
     */
    public void getRow(long rowId, Row row) throws IOException;

    public Object getValue(long rowId, int column) throws IOException;

    /**
     * Loads rows into the given array using the parallel row-id array, and the second form limits
     * this to a range.
     */
    public void loadPage(Row[] rows, long[] rowIds) throws IOException;

    public void loadPage(Row[] rows, long[] rowIds, int from, int length) throws IOException;

    public long addRow(Row row) throws IOException;

    public long addRow(TableRow row) throws IOException;

    public long add(Object[] values) throws IOException;

    public long[] add(Object[][] rows) throws IOException;

    public long updateRow(long rowId, Row oldRow, Row newRow) throws IOException;

    public long updateColumn(long rowId, int column, Object value) throws IOException;

    public void delete(long rowId) throws IOException;

    /**
     * Each replaceAll variant returns the new row ids, one per input row.
     */
    public long[] replaceAllRow(Row[] rows) throws IOException;

    public long[] replaceAllRow(TableRow[] rows) throws IOException;

    public long[] replaceAll(Object[][] rows) throws IOException;

    /**
     * The iterator form also takes the row count, since an iterator cannot report its length.
     */
    public long[] replaceAll(Iterator<Object[]> it, int size) throws IOException;

    public long[] copyFrom(ArefRowsDataAccessor data, long[] rowIds) throws IOException;

    public long copyFrom(ArefRowsDataAccessor newData) throws IOException;

    /**
     * Takes and returns row ids grouped into a two-dimensional array.
     */
    public long[][] copyFromAndCompact(ArefRowsDataAccessor accessor, long[][] rowIds) throws IOException;

    public void copy(ArefRowsDataAccessor accessor) throws IOException;
}

/*
 * A position-indexed list of int row ids, with a reverse lookup through indexOf and with add,
 * delete and update calls by position or by ranges. TransactionFSTable.commit uses this accessor's
 * size to choose its flush path, and a size of zero sends every accessor down the empty flush.
 * Read and delete variants that fill a caller's int array return an int instead of the array.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;

public interface ArefRowsIndexAccessor extends ArefIOAccessor {

    public int get(int index) throws IOException;

    public int[] get(int[] indexes) throws IOException;

    public int[] get(int from, int length) throws IOException;

    public int get(int[] indexes, int[] indexs) throws IOException;

    public int get(int[] indexes, int from, int length, int[] indexs, int offset) throws IOException;

    public int get(int index, int[] indexs) throws IOException;

    public int get(int index, int[] indexs, int from, int length) throws IOException;

    /**
     * Looks up a position from an int row id, the reverse of get.
     */
    public int indexOf(int rowId) throws IOException;

    public int add(int rowId) throws IOException;

    public int add(int[] rowIds) throws IOException;

    public int add(int[] rowIds, int from, int length) throws IOException;

    /**
     * Adds a range described by a start and a length instead of an explicit row-id array.
     */
    public void addSeq(int from, int length) throws IOException;

    public int delete(int index) throws IOException;

    public int[] delete(int[] index) throws IOException;

    /**
     * The range form of delete returns the removed ids as an array.
     */
    public int[] delete(int from, int length) throws IOException;

    public int delete(int[] indexes, int[] indexs) throws IOException;

    public int delete(int[] indexes, int from, int length, int[] indexs, int offset) throws IOException;

    public int delete(int index, int[] indexs, int from, int length) throws IOException;

    public void update(int index, int newRowId) throws IOException;

    public void update(int[] indexes, int[] rowIds) throws IOException;

    public void update(int[] indexes, int from, int length, int[] rowIds, int offset) throws IOException;

    public void replaceAll(int[] rowIds) throws IOException;

    /**
     * Replaces the contents starting from a value, without an explicit array.
     */
    public void replaceAllSeq(int from) throws IOException;
}

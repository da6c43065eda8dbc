/*
 * A position-indexed list of long row ids: int positions are read, appended, updated and replaced
 * in bulk. Read variants that fill a caller's long array return an int instead of the array.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;

public interface ArefRowsIdAccessor extends ArefIOAccessor {

    public long get(int index) throws IOException;

    public long[] get(int[] indexes) throws IOException;

    public long[] get(int from, int length) throws IOException;

    public int get(int[] indexes, long[] rowIds) throws IOException;

    public int get(int[] indexes, int from, int length, long[] rowIds, int offset) throws IOException;

    public int get(int index, long[] rowIds) throws IOException;

    public int get(int index, long[] rowIds, int from, int length) throws IOException;

    /**
     * Both add forms return an int.
     */
    public int add(long rowId) throws IOException;

    public int add(long[] rowIds) throws IOException;

    /**
     * Appends another id accessor's contents and takes a long difference alongside it.
     */
    public void addAll(ArefRowsIdAccessor accessor, long diff) throws IOException;

    public void update(int index, long rowId) throws IOException;

    public void update(int[] indexes, long[] rowIds) throws IOException;

    public void update(int[] indexes, int from, int length, long[] rowIds, int offset) throws IOException;

    public void replaceAll(long[] rowIds) throws IOException;

    /**
     * Replaces the contents given only a size, with no id array.
     */
    public void replaceAllSeq(int size) throws IOException;
}

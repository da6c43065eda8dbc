/*
 * Secondary index for one column, keyed by int row ids and answering value lookups with int
 * positions. Rows enter through add with a Row, a TableRow or a value array, leave through delete,
 * and move through update with their old and new values. It can be loaded from an FSBTree, copy
 * its tree into one, or copy entries from another secondary index. Writes persist through flush,
 * and getSortColumn reports the indexed column.
 */
package so.kernel.core.aref.db.fs.io;

import java.io.IOException;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.FSBTree;

public interface ArefSIndexAccessor extends ArefIOAccessor {

    public int get(int index) throws IOException;

    public int[] get(int[] indexes) throws IOException;

    public int get(int[] indexes, int from, int length, int[] indexs, int offset) throws IOException;

    public int[] get(int from, int length) throws IOException;

    public int get(int index, int[] indexs, int from, int length) throws IOException;

    public int add(Row row, int rowId) throws IOException;

    public int add(TableRow row, int rowId) throws IOException;

    public int add(Object[] values, int rowId) throws IOException;

    public int delete(int rowId) throws IOException;

    /**
     * Both the old and the new value are passed, together with the row id.
     */
    public int update(int rowId, Object oldValue, Object newValue) throws IOException;

    public void replaceAll(int[] rowIds) throws IOException;

    /**
     * Lower, floor, ceiling, higher and indexOf each take a column value and return an int.
     */
    public int lower(Object value) throws IOException;

    public int floor(Object value) throws IOException;

    public int ceiling(Object value) throws IOException;

    public int higher(Object value) throws IOException;

    public int indexOf(Object value) throws IOException;

    /**
     * Unlike indexOf, this also takes an int version.
     */
    public int firstIndexOf(Object value, int version) throws IOException;

    public void load(FSBTree tree) throws IOException;

    public void copyFrom(ArefSIndexAccessor sindex) throws IOException;

    /**
     * Copies from another index and also takes a map from int to int of used keys.
     */
    public void copyFrom(ArefSIndexAccessor currentSIndex, Map<Integer, Integer> usedKeys) throws IOException;

    public void copyFrom(ArefSIndexAccessor sindex, int from, int length) throws IOException;

    public void copyTreeTo(FSBTree target);

    public void flush() throws IOException;

    public int getSortColumn();

    /**
     * A predicate that is evaluated on an int key index.
     */
    public static interface Criterion {

        public boolean apply(int keyIndex);
    }
}

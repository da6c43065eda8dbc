/*
 * Serves the sort index of one column from an FSBTree whose entries pair a column value as key
 * with a row id. Positions in the tree resolve to row ids, and the search methods return positions
 * for a target value. An entry count is kept beside the tree: add increments it, delete decrements
 * it only when a row was found, and the bulk operations reset it from the tree. open and close do
 * nothing, so the accessor can be used as soon as it is built.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class BTreeArefSIndexAccessor implements ArefSIndexAccessor {
    /**
     * Column of the row whose value becomes the tree key on add.
     */
    private final int scolumn;
    private final FSBTree tree;

    /**
     * Cached entry count returned by size(). Update leaves it unchanged, because it moves an
     * existing entry rather than adding one.
     */
    private int count;

    public BTreeArefSIndexAccessor(int scolumn, FSBTree tree) {
        this.scolumn = scolumn;
        this.tree = tree;

        this.count = tree.size();
    }

    /**
     * Bulk-loads the tree from the given values, then resyncs count with the tree.
     */
    public void initialize(AbstractBTree.IntIterator it) {
        tree.initialize(it);
        this.count = tree.size();
    }

    @Override
    public int size() throws IOException {
        return count;
    }

    @Override
    public int get(int srow) throws IOException {
        AbstractBTree.Entry e = tree.get(srow);
        // -1 signals that no entry exists at position srow.
        return e != null ? e.getValue() : -1;
    }

    @Override
    public int[] get(int[] srows) throws IOException {
        int[] rowIds = new int[srows.length];
        get(srows, 0, srows.length, rowIds, 0);

        return rowIds;
    }

    @Override
    public int get(int[] srows, int off, int len, int[] rowIds, int roff) throws IOException {
        // off and len select positions in srows, and roff is the first slot written in rowIds;
        // when len is zero the method returns 0 without touching the tree.
        if (srows == null || rowIds == null)
            throw new NullPointerException();
        if (off < 0 || len < 0 || len > (srows.length - off) ||
                roff < 0 || len > (rowIds.length - roff))
            throw new IndexOutOfBoundsException();
        if (len == 0) return 0;

        for (int i = 0; i < len; i++) {
            rowIds[roff + i] = tree.get(srows[off + i]).getValue();
        }

        return len;
    }

    @Override
    public int[] get(int start, int len) throws IOException {
        int[] rowIds = new int[len];
        get(start, rowIds, 0, len);

        return rowIds;
    }

    @Override
    public int get(int start, int[] rowIds, int off, int len) throws IOException {
        if (rowIds == null)
            throw new NullPointerException();
        // start can over the size of the index.
        if (start < 0 || off < 0 || len < 0 || len > (rowIds.length - off))
            throw new IndexOutOfBoundsException();
        if (len == 0) return 0;

        // Walks the tree from position start, so fewer than len ids may be filled; the number
        // filled is returned. Example: with 10 entries, start 8 and len 5 fills the ids at
        // positions 8 and 9 and returns 2.
        Iterator<AbstractBTree.Entry> it = tree.iterator(start);
        int i;
        for (i = 0; i < len && it.hasNext(); i++) {
            AbstractBTree.Entry e = it.next();
            rowIds[off + i] = e.getValue();
        }

        return i;
    }

    @Override
    public int add(Row row, int rowId) throws IOException {
        // The key is the row's value in the sort column; the count from before the insert is
        // returned.
        Object key = row.get(scolumn);

        tree.insert(key, rowId);
        return count++;
    }

    @Override
    public int add(TableRow row, int rowId) throws IOException {
        Object key = row.get(scolumn);

        tree.insert(key, rowId);
        return count++;
    }

    @Override
    public int add(Object[] values, int rowId) throws IOException {
        tree.insert(values[scolumn], rowId);
        return count++;
    }

    @Override
    public int delete(int rowId) throws IOException {
        // FSBTree.deleteRowId reloads the key for rowId from row data and scans the entries with
        // that key; -1 means none of them held this row id, so count is left unchanged.
        int sid = tree.deleteRowId(rowId);
        if (sid >= 0) count--;
        return sid;
    }

    @Override
    public int update(int rowId, Object oldValue, Object newValue) throws IOException {
        // FSBTree.update keeps the entry in place when newKey still fits between its neighbours;
        // otherwise it deletes the entry and inserts it again under newKey. Equal keys, or an
        // oldKey that is not found, leave the tree unchanged.
        tree.update(oldValue, rowId, newValue);
        return -1;
    }

    @Override
    public int lower(Object target) throws IOException {
        return tree.lowerIndex(target);
    }

    @Override
    public int floor(Object target) throws IOException {
        return tree.floorIndex(target);
    }

    @Override
    public int ceiling(Object target) throws IOException {
        return tree.ceilingIndex(target);
    }

    @Override
    public int higher(Object target) throws IOException {
        return tree.higherIndex(target);
    }

    @Override
    public int indexOf(Object target) throws IOException {
        return tree.indexOf(target);
    }

    @Override
    public int firstIndexOf(Object target, int from) throws IOException {
        return tree.firstIndexOf(target, from);
    }

    @Override
    public void replaceAll(int[] rowIds) throws IOException {
        if (rowIds == null)
            throw new NullPointerException();

        // Clears the tree before reloading, so the new ids replace the index rather than extend
        // it.
        tree.clear();
        tree.initialize(rowIds);
        this.count = rowIds.length;
    }

    @Override
    public void reset() throws IOException {
        tree.clear();
        this.count = 0;
    }

    @Override
    public void load(FSBTree tree) throws IOException {
        // Copies out of this accessor's tree into the argument, the same as copyTreeTo.
        this.tree.copyTo(tree);
    }

    @Override
    public boolean isOpen() throws IOException {
        return true;
    }

    @Override
    public void open() throws IOException {
        // Not need to do anything here.
    }

    @Override
    public void close() throws IOException {
        // Not need to do anything here.
    }

    @Override
    public void remove() throws IOException {
        tree.clear();
    }

    @Override
    public void flush() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src) throws IOException {
        // Only another tree-backed accessor can be copied, because the copy reads its tree field
        // directly.
        if (src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor) src);
        } else throw new UnsupportedOperationException();
    }

    private void nativeCopy(BTreeArefSIndexAccessor src) {
        tree.clear();        
        tree.addAll(src.tree);

        this.count = tree.size();
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException {
        if (src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor) src, subs);
        } else throw new UnsupportedOperationException();
    }

    private void nativeCopy(BTreeArefSIndexAccessor src, Map<Integer, Integer> subs) {
        tree.clear();
        tree.addAll(src.tree, subs);

        this.count = tree.size();
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException {
        if (src instanceof BTreeArefSIndexAccessor) {
            nativeCopy((BTreeArefSIndexAccessor) src, frid);
        } else throw new UnsupportedOperationException();
    }

    private void nativeCopy(BTreeArefSIndexAccessor src, int frid) {
        tree.clear();
        tree.addAll(src.tree, frid);

        this.count = tree.size();
    }

    @Override
    public void copyTreeTo(FSBTree tree) {
        this.tree.copyTo(tree);
    }

    /**
     * Iterates over the row ids held as the tree's values.
     */
    public AbstractBTree.IntIterator iterator() {
        return tree.valueIterator();
    }

    @Override
    public int getSortColumn() {
        return scolumn;
    }
}

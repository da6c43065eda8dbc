/*
 * Keeps one column's sorted index in memory as a B-tree. The constructor builds an FSBTree over
 * sort column scolumn from the given row-data and row-id accessors, loads the table's stored sort
 * index for that column into it, and wraps it in a BTreeArefSIndexAccessor that serves reads,
 * searches and edits. The entry count is tracked here rather than asked of the tree. flushMem
 * writes the tree back into the stored sort index.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Map;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;

public class MemArefSIndexAccessor extends AbstractArefMemIOAccessor implements ArefSIndexAccessor {

    private final int scolumn;
    private final BTreeArefSIndexAccessor tree;
    /**
     * Entry count: it starts from the loaded tree's size and is kept in step by add, delete,
     * replaceAll and reset; update leaves it unchanged.
     */
    private int count;

    public MemArefSIndexAccessor(FSTableAccessable table, int scolumn, MemArefRowsDataAccessor rd, MemArefRowsIdAccessor rid) throws IOException {
        super(table);
        this.scolumn = scolumn;
        FSBTree tree = new FSBTree(scolumn, rd, rid);
        ArefSIndexAccessor sindex = getTable().getSIndexAccessor(scolumn, false);
        sindex.load(tree);
        count = tree.size();
        this.tree = new BTreeArefSIndexAccessor(scolumn, tree);
    }

    @Override
    public int size() throws IOException {
        return count;
    }

    @Override
    public int get(int srow) throws IOException {
        return tree.get(srow);
    }

    @Override
    public int[] get(int[] srows) throws IOException {
        return tree.get(srows);
    }

    @Override
    public int get(int[] srows, int off, int len, int[] rowIds, int roff) throws IOException {
        return tree.get(srows, off, len, rowIds, roff);
    }

    @Override
    public int[] get(int start, int len) throws IOException {
        return tree.get(start, len);
    }

    @Override
    public int get(int start, int[] rowIds, int off, int len) throws IOException {
        return tree.get(start, rowIds, off, len);
    }

    /**
     * Returns the entry count before the addition, not a position reported by the tree; the other
     * two add methods do the same.
     */
    @Override
    public int add(Row row, int rowId) throws IOException {
        tree.add(row, rowId);
        return count++;
    }

    @Override
    public int add(TableRow row, int rowId) throws IOException {
        tree.add(row, rowId);
        return count++;
    }

    @Override
    public int add(Object[] values, int rowId) throws IOException {
        tree.add(values, rowId);
        return count++;
    }

    /**
     * The count drops only when the tree returns a non-negative index, and that index is passed
     * back unchanged.
     */
    @Override
    public int delete(int rowId) throws IOException {
        int sid = tree.delete(rowId);
        if (sid >= 0) {
            count--;
        }
        return sid;
    }

    @Override
    public int update(int rowId, Object oldValue, Object newValue) throws IOException {
        return tree.update(rowId, oldValue, newValue);
    }

    @Override
    public int lower(Object target) throws IOException {
        return tree.lower(target);
    }

    @Override
    public int floor(Object target) throws IOException {
        return tree.floor(target);
    }

    @Override
    public int ceiling(Object target) throws IOException {
        return tree.ceiling(target);
    }

    @Override
    public int higher(Object target) throws IOException {
        return tree.higher(target);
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
        if (rowIds == null) {
            throw new NullPointerException();
        }
        tree.replaceAll(rowIds);
        count = rowIds.length;
    }

    /**
     * Closes and reopens this accessor around zeroing the count, then resets the tree.
     */
    @Override
    public void reset() throws IOException {
        this.close();
        count = 0;
        this.open();
        tree.reset();
    }

    @Override
    public void load(FSBTree tree) throws IOException {
        this.tree.load(tree);
    }

    /**
     * Removes this accessor's own storage through the base class before removing the tree's.
     */
    @Override
    public void remove() throws IOException {
        super.remove();
        tree.remove();
    }

    @Override
    public void flush() throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void copyTreeTo(FSBTree tree) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getSortColumn() {
        return scolumn;
    }

    /**
     * Copies the whole in-memory tree into the table's stored sort index for the same column; the
     * tree and the count here are left as they are.
     */
    void flushMem() throws IOException {
        ArefSIndexAccessor sa = getTable().getSIndexAccessor(scolumn, false);
        sa.copyFrom(tree);
    }

}

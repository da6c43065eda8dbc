/*
 * Gives a transaction a single view over row ids kept in two ArefRowsIdAccessor instances taken
 * from TransactionFSTable, one real and one uncommitted. The protected overrides supply
 * AbstractTransactionIndexAccessor with those accessors and with long-valued get, add, update and
 * reset operations, while every int-valued variant throws UnsupportedOperationException. The
 * public methods forward to the inherited getImpl, addImpl, updateImpl, resetImpl and sizeImpl.
 * The package-private flush methods write pending state into the real accessor, and
 * flushOnlyUpdated also clears the inherited update records that hasUpdated checks.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Map;

import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;

/**
 * An ArefRowsIdAccessor for a transaction. It accumulates all addition
 * or change of ids in an uncommited ArefRowsIdAccessor.
 */
public class TransactionArefRowsIdAccessor
    extends AbstractTransactionIndexAccessor<ArefRowsIdAccessor>
    implements ArefRowsIdAccessor {

    /**
     * Create an ArefRowsIdAccessor for the transaction.
     * @param table the transaction table
     */
    public TransactionArefRowsIdAccessor(TransactionFSTable table) {
        super(table);
    }

    /**
     * Both accessors are looked up on the table on each call rather than held in a field.
     */
    @Override
    protected ArefRowsIdAccessor getRealAccessor() throws IOException {
        return table.getRealRowIdAccessor();
    }

    @Override
    protected ArefRowsIdAccessor getUncommittedAccessor() throws IOException {
        return table.getUncommittedRowIdAccessor();
    }

    @Override
    protected int size(ArefRowsIdAccessor ri) throws IOException {
        return ri.size();
    }

    @Override
    protected long get(ArefRowsIdAccessor accessor, int row)
        throws IOException {

        return accessor.get(row);
    }

    /**
     * Ids are handled only as longs here, so int-based reads, lookups, adds and updates all throw.
     */
    @Override
    protected int getInt(ArefRowsIdAccessor accessor, int row)
        throws IOException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int get(ArefRowsIdAccessor accessor, int[] rows, int off, int len,
        long[] ids, int ioff) throws IOException {

        return accessor.get(rows, off, len, ids, ioff);
    }

    @Override
    protected int getInt(ArefRowsIdAccessor accessor, int[] rows, int off,
        int len, int[] ids, int ioff) throws IOException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int get(ArefRowsIdAccessor accessor, int start, long[] ids,
        int off, int len) throws IOException {

        return accessor.get(start, ids, off, len);
    }

    @Override
    protected int getInt(ArefRowsIdAccessor accessor, int start, int[] ids,
        int off, int len) throws IOException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int indexOfInt(ArefRowsIdAccessor accessor, int rowId)
        throws IOException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int add(ArefRowsIdAccessor accessor, long id) throws IOException {
        return accessor.add(id);
    }

    @Override
    protected int addInt(ArefRowsIdAccessor accessor, int id) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int add(ArefRowsIdAccessor accessor, long[] ids)
        throws IOException {
        
        return accessor.add(ids);
    }

    @Override
    protected int addInt(ArefRowsIdAccessor accessor, int[] ids)
        throws IOException {
        
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int addInt(ArefRowsIdAccessor accessor, int[] ids, int off,
        int len) throws IOException {
        
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void update(ArefRowsIdAccessor accessor, int row, long id)
        throws IOException {
        
        accessor.update(row, id);
    }

    @Override
    protected void updateInt(ArefRowsIdAccessor accessor, int row, int id) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void reset(ArefRowsIdAccessor accessor) throws IOException {

        accessor.reset();
    }

    @Override
    public long get(int rowId) throws IOException {
        return getImpl(rowId);
    }

    @Override
    public long[] get(int[] rowIds) throws IOException {
        // The result array is sized to rowIds and filled from index 0.
        long[] rval = new long[rowIds.length];
        getImpl(rowIds, 0, rowIds.length, rval, 0);
        return rval;
    }

    @Override
    public long[] get(int start, int len) throws IOException {
        // len sets both the size of the result and how many ids are requested from start.
        long[] rval = new long[len];
        getImpl(start, rval, 0, len);
        return rval;
    }

    @Override
    public int get(int[] rowIds, long[] pos) throws IOException {
        return getImpl(rowIds, 0, rowIds.length, pos, 0);
    }

    @Override
    public int get(int[] rowIds, int off, int len, long[] pos, int poff)
        throws IOException {
        return getImpl(rowIds, off, len, pos, poff);
    }

    @Override
    public int get(int start, long[] pos) throws IOException {
        return getImpl(start, pos);
    }

    @Override
    public int get(int start, long[] pos, int off, int len)
        throws IOException {
        return getImpl(start, pos, off, len);
    }

    @Override
    public int add(long pos) throws IOException {
        return addImpl(pos);
    }

    @Override
    public int add(long[] pos) throws IOException {
        return addImpl(pos);
    }

    @Override
    public void addAll(ArefRowsIdAccessor src, long pad) throws IOException {
        // The transaction view cannot absorb another accessor; flushOnlyAdded and flushAfterReset
        // call addAll on the real accessor instead.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void update(int rowId, long npos) throws IOException {
        updateImpl(rowId, npos);
    }

    @Override
    public void update(int[] rowIds, long[] npos) throws IOException {
        updateImpl(rowIds, 0, rowIds.length, npos, 0);
    }

    @Override
    public void update(int[] rowIds, int off, int len, long[] npos, int poff)
        throws IOException {

        updateImpl(rowIds, off, len, npos, poff);
    }

    @Override
    public void replaceAll(long[] poss) throws IOException {
        // Bulk replacement is not supported, which leaves reset as the only whole-table operation
        // here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void replaceAllSeq(int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Hides the real ids and clears the uncommitted ones; flushEmpty and flushAfterReset reset
     * the real accessor at flush time.
     */
    @Override
    public void reset() throws IOException {
        resetImpl();
    }

    @Override
    public int size() throws IOException {
        return sizeImpl();
    }

    @Override
    public boolean isOpen() throws IOException {
        return true;
    }

    @Override
    public void open() throws IOException {
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public void remove() throws IOException {
    }

    void flushEmpty() throws IOException {
        // The id-side counterpart of the data accessor's flushEmpty: every committed id is
        // cleared.
        ArefRowsIdAccessor real = getRealAccessor();
        real.reset();
    }

    /**
     * Replaces the real ids with the uncommitted ones after the rows were replaced by a reset; the
     * data file is copied whole, so the positions stay valid.
     */
    void flushAfterReset(int len) throws IOException {
        ArefRowsIdAccessor real = getRealAccessor();
        // Resetting first drops the old ids, so only the uncommitted ones remain after addAll.
        real.reset();
        real.addAll(getUncommittedAccessor(), 0);
    }
    
    void flushOnlyAdded(long pad) throws IOException {
        // Appends all uncommitted ids to the real accessor, passing pad unchanged to addAll.
        ArefRowsIdAccessor uncommitted = getUncommittedAccessor();
        ArefRowsIdAccessor real = getRealAccessor();
        real.addAll(uncommitted, pad);
    }

    void flushOnlyUpdated() throws IOException {
        ArefRowsIdAccessor real = getRealAccessor();        
        // Each entry maps a row id to its new position and is written to the real accessor.
        for (Map.Entry<Integer,Long> entry : updatedMap.entrySet()) {
            real.update(entry.getKey(), entry.getValue());
        }
        // Clearing the records after applying them keeps a later flush from repeating the updates
        // and makes hasUpdated return false.
        updatedMap.clear();
        ucountReal = 0;
        updatedReal.clear();
    }

    void flushAfterUpdate(int[][] ids, long[][] pos) throws IOException {
        ArefRowsIdAccessor real = getRealAccessor();
        // When non-null, pos[0] replaces all real ids; pos[1] is appended in both cases, after
        // pos[0] when that was given.
        if (pos[0] != null) { // if reseted
            real.reset();
            real.add(pos[0]);
        }
        real.add(pos[1]);
    }

    int getFirstUncommittedRowId() throws IOException {
        return getRealSize();
    }

    /**
     * True while ucountReal is above zero; flushOnlyUpdated sets it back to 0.
     */
    boolean hasUpdated() {
        return ucountReal > 0;
    }
}

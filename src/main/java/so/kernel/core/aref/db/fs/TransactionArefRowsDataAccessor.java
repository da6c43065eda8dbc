/*
 * Presents one row store for a transaction by combining two accessors taken from
 * TransactionFSTable: the real one holding committed rows and an uncommitted one that receives
 * added rows and whole-table replacements. Positions in the uncommitted accessor are handed out
 * encoded by hi, which moves them into the upper 32 bits and sets the sign bit. That lets
 * isUncommitted tell them apart from real positions and lets lo decode them before a call is
 * routed. Updates go to whichever accessor the position belongs to, while deletes of real rows and
 * whole-table replacements are only recorded in realDeleted and realReset, which adjust size. The
 * package-private flush methods later move the uncommitted data into the real accessor, and the
 * caller chooses which one applies.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Iterator;

import so.aref.Row;
import so.aref.TableRow;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.util.HashMapInt;

/**
 * An ArefRowsAccessor for a transaction. It accumulates all addition
 * or change of rows in an uncommited ArefRowsAccessor.
 */
public class TransactionArefRowsDataAccessor implements ArefRowsDataAccessor {
    /**
     * Source of both the real and the uncommitted accessors, which are fetched anew on every call
     * rather than kept in fields.
     */
    private final TransactionFSTable table;
    
    /**
     * Number of deleted rows in the real ArefRowsAccessor.
     */
    private int realDeleted = 0;
    
    /**
     * If true, the real ArefRowsAccessor has been reset.
     * Else, it only may have few rows removed (see realDeleted).
     */
    private boolean realReset = false;
    
    /**
     * Create an ArefRowsAccessor for the transaction.
     * @param table the transaction table
     */
    public TransactionArefRowsDataAccessor(TransactionFSTable table) {
        this.table = table;
    }

    /**
     * Decodes a position made by hi: clearing the sign bit and shifting right by 32 returns the
     * upper half, so 0x8000000500000000 gives 5.
     */
    static long lo(long val) {
        return (0x7fffffffffffffffL & val) >> 32;
    }

    /**
     * Moves the value into the upper 32 bits and sets the sign bit, leaving the low 32 bits zero,
     * so 5 becomes 0x8000000500000000. Only values from 0 to 2^31-1 come back unchanged through
     * lo, because higher bits are shifted out or land on the sign bit.
     */
    static long hi(long val) {
        return (val << 32) | 0x8000000000000000L;
    }

    /**
     * Encodes each element in place and returns the same array rather than a copy.
     */
    static long[] hi(long[] vals) {
        for (int i = 0; i < vals.length; i++) {
            vals[i] = hi(vals[i]);
        }
        return vals;
    }

    /**
     * True only for a negative value whose low 32 bits are all zero, the exact shape hi produces;
     * every non-negative position is routed to the real accessor.
     */
    static boolean isUncommitted(long val) {
        return (val < 0) && (((val) & 0xffffffffL) == 0);
    }
    
    @Override
    public int getBufferSize() {
        return table.getBufferSize();
    }

    @Override
    public HashMapInt<Integer> getTmpMap() {
        return table.getTmpMap();
    }

    @Override
    public int size() throws IOException {
        ArefRowsDataAccessor urd = table.getUncommittedRowsDataAccessor();
        ArefRowsDataAccessor rrd = table.getRealRowsDataAccessor();
        // Real rows minus those deleted are counted unless a reset or replaceAll hid them all; for
        // example, 3 uncommitted, 10 real and 2 deleted gives 11.
        return urd.size() + (realReset?0:rrd.size() - realDeleted);
    }

    @Override
    public void getRow(long pos, Row row) throws IOException {
        ArefRowsDataAccessor rd;
        long p = pos;
        // Uncommitted positions are decoded before the call; real positions pass through
        // unchanged.
        if (isUncommitted(pos)) {
            rd = table.getUncommittedRowsDataAccessor();
            p = lo(pos);
        } else {
            rd = table.getRealRowsDataAccessor();
        }
        rd.getRow(p, row);
    }

    @Override
    public Object getValue(long pos, int column) throws IOException {
        ArefRowsDataAccessor rd;
        long p = pos;
        // Same routing as getRow.
        if (isUncommitted(pos)) {
            rd = table.getUncommittedRowsDataAccessor();
            p = lo(pos);
        } else {
            rd = table.getRealRowsDataAccessor();
        }
        return rd.getValue(p, column);
    }

    @Override
    public void loadPage(Row[] rows, long[] pos) throws IOException {
        if (pos == null) {
            throw new NullPointerException();
        }
        // Covers the whole of pos, so rows must be at least as long or the range check below
        // throws.
        loadPage(rows, pos, 0, pos.length);
    }

    /**
     * Splits the range into runs of uncommitted and real positions and loads each run in one call
     * to its own accessor. Uncommitted positions are decoded first, as in getRow.
     */
    @Override
    public void loadPage(Row[] rows, long[] pos, int off, int len)
        throws IOException {
        
        if ((rows == null) || (pos == null)) {
            throw new NullPointerException();
        }
        // Both arrays must hold off+len entries; the last test catches int overflow of off+len.
        if ((off < 0) || (off > pos.length) || (off > rows.length) ||
            (len < 0) || ((off + len) > pos.length) ||
            ((off + len) > rows.length) || ((off + len) < 0)) {
            
            throw new IndexOutOfBoundsException();
        }
        
        if (len == 0) {
            return;
        }
        // A single position skips run splitting and goes straight to getRow.
        if (len == 1) {
            getRow(pos[off], rows[off]);
            return;
        }
        ArefRowsDataAccessor rdReal = table.getRealRowsDataAccessor();
        ArefRowsDataAccessor rdUncom = table.getUncommittedRowsDataAccessor();
        int end = off + len;
        // Each pass takes a run of uncommitted positions and then a run of real ones, and either
        // run may be empty. For pos [U,U,R,U], the first pass loads 0..1 as uncommitted and 2 as
        // real, and the second pass loads 3 as uncommitted.
        for(int s=off,e; s<end; s=e) {
            for(e = s; (e<end) && isUncommitted(pos[e]); e++);
            if (e > s) {
                // lpos is sized to e so that indexes s to e-1 line up with rows; entries below s
                // stay unused.
                long[] lpos = new long[e];
                for (int i = s; i < e; i++) {
                    lpos[i] = lo(pos[i]);
                }
                rdUncom.loadPage(rows, lpos, s, e-s);
            }
            // s moves to e first, so the real run starts where the uncommitted run ended, and the
            // outer step then continues from the end of the real run.
            for(s = e; (e<end) && !isUncommitted(pos[e]); e++);
            if (e > s) {
                // Real positions need no decoding, so the caller's array is passed as is.
                rdReal.loadPage(rows, pos, s, e-s);
            }
        }
    }

    @Override
    public long addRow(Row row) throws IOException {
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        // New rows always go to the uncommitted accessor, and the returned position is encoded so
        // later calls route back there.
        long val = rd.addRow(row);
        return hi(val);
    }

    @Override
    public long addRow(TableRow row) throws IOException {
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long val = rd.addRow(row);
        return hi(val);
    }

    @Override
    public long add(Object[] value) throws IOException {
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long val = rd.add(value);
        return hi(val);
    }

    @Override
    public long[] add(Object[][] value) throws IOException {
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long[] rvals = rd.add(value);
        for (int i = 0; i < rvals.length; i++) {
            rvals[i] = hi(rvals[i]);
        }
        return rvals;
    }

    @Override
    public long updateRow(long pos, Row row, Row oldRow) throws IOException {
        ArefRowsDataAccessor rd;
        long p = pos;
        if (isUncommitted(pos)) {
            rd = table.getUncommittedRowsDataAccessor();
            p = lo(pos);
        } else {
            rd = table.getRealRowsDataAccessor();
        }
        long val = rd.updateRow(p, row, oldRow);
        // p differs from pos only when it was decoded, so only uncommitted results are re-encoded;
        // real updates write to the real accessor directly and return its position unchanged.
        if (p != pos) {
            return hi(val);
        } else {
            return val;
        }
    }

    @Override
    public long updateColumn(long pos, int column, Object value)
        throws IOException {

        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(long pos) throws IOException {

        if (isUncommitted(pos)) {
            ArefRowsDataAccessor rd =
                table.getUncommittedRowsDataAccessor();
            rd.delete(lo(pos));
        } else if (!realReset) {    // Nothing if realReset
            ArefRowsDataAccessor rd =
                table.getRealRowsDataAccessor();
            // The real row is not removed here; only the count used by size grows, capped at the
            // real accessor's size so size never drops below the uncommitted count.
            if (realDeleted < rd.size()) {
                realDeleted++;
            }
        }
    }

    @Override
    public long[] replaceAllRow(Row[] rows) throws IOException {
        // Setting realReset first hides all real rows from size and turns later real deletes into
        // no-ops; the new rows go to the uncommitted accessor.
        realReset = true;
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long[] rval = rd.replaceAllRow(rows);
        return hi(rval);
    }

    @Override
    public long[] replaceAllRow(TableRow[] rows) throws IOException {
        realReset = true;
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long[] rval = rd.replaceAllRow(rows);
        return hi(rval);
    }

    @Override
    public long[] replaceAll(Object[][] value) throws IOException {
        realReset = true;
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long[] rval = rd.replaceAll(value);
        return hi(rval);
    }

    @Override
    public long[] replaceAll(Iterator<Object[]> values, int size)
        throws IOException {
        
        realReset = true;
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        long[] rval = rd.replaceAll(values, size);
        return hi(rval);
    }

    @Override
    public void reset() throws IOException {
        // The real accessor is not touched here; it is emptied only when flushEmpty runs.
        realReset = true;
        ArefRowsDataAccessor rd = table.getUncommittedRowsDataAccessor();
        rd.reset();
    }

    @Override
    public boolean isOpen() throws IOException {
        // No file belongs to this accessor itself, so isOpen is always true and open, close and
        // remove do nothing.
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

    @Override
    public void copy(ArefRowsDataAccessor src) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long[] copyFrom(ArefRowsDataAccessor src, long[] oldPos)
        throws IOException {
        
        // Each source row is read into one MemRow sized to the table's column count and added as
        // an uncommitted row, so the results are encoded positions in the order of oldPos.
        long[] rval = new long[oldPos.length];
        Row row = new MemRow(table.getTableDefDB().getColumnCount());
        for (int i = 0; i < rval.length; i++) {
            src.getRow(oldPos[i], row);
            rval[i] = addRow(row);
        }
        return rval;
    }

    @Override
    public long copyFrom(ArefRowsDataAccessor src) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long[][] copyFromAndCompact(ArefRowsDataAccessor src, long[][] oldPos)
        throws IOException {
        
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empties the committed row data without copying anything from the uncommitted accessor.
     */
    void flushEmpty() throws IOException {
        ArefRowsDataAccessor real = table.getRealRowsDataAccessor();
        real.reset();
    }

    /**
     * Replaces the real data with the whole uncommitted data through copy.
     */
    void flushAfterReset() throws IOException {
        ArefRowsDataAccessor uncommitted = table.getUncommittedRowsDataAccessor();
        ArefRowsDataAccessor real = table.getRealRowsDataAccessor();
        real.copy(uncommitted);
    }

    /**
     * Appends the uncommitted rows to the real accessor and returns the value copyFrom reports.
     */
    long flushOnlyAdded() throws IOException {
        ArefRowsDataAccessor uncommitted = table.getUncommittedRowsDataAccessor();
        ArefRowsDataAccessor real = table.getRealRowsDataAccessor();
        return real.copyFrom(uncommitted);
    }
    
    long[][] flushAfterUpdate(long[][] oldPos) throws IOException {
        ArefRowsDataAccessor real = table.getRealRowsDataAccessor();
        ArefRowsDataAccessor uncommitted = table.getUncommittedRowsDataAccessor();
        // Turn uncommitted positions back into positions of the uncommitted accessor
        for(int i=0; i<oldPos[1].length; i++) {
            oldPos[1][i] = lo(oldPos[1][i]);            
        }
        // The decoding above changed oldPos[1] in the caller's own array, while oldPos[0] is
        // passed on unchanged.
        return real.copyFromAndCompact(uncommitted, oldPos);
    }
}

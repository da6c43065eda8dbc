/*
 * Presents one logical sequence of index values: a committed ("real") accessor followed by an
 * uncommitted accessor, with pending deletions and updates of real rows held in memory instead of
 * being written to the real accessor. Logical rows below getRealSize() map to real positions by
 * skipping the positions set in removedReal. The remaining rows map to uncommitted position row
 * minus getRealSize(). Long reads of real rows are overlaid with values from updatedMap, and
 * uncommitted values go in through TransactionArefRowsDataAccessor.lo and come out through hi.
 * Subclasses supply the accessors and the primitive reads, searches, appends, writes and reset for
 * type A. resetImpl empties the in-memory state and makes the real side count as zero rows.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractTransactionIndexAccessor<A> {
    protected final TransactionFSTable table;
    
    /**
     * Physical positions in the real accessor (not logical rows) deleted in this transaction; they
     * stay in the file and are skipped whenever logical rows are translated.
     */
    protected final BitSet     removedReal  = new BitSet();
    /**
     * Row count of the real accessor, read once on first need; -1 means not read yet, and
     * resetImpl sets it to 0 so the real side counts as empty from then on.
     */
    private   int                           firstIndex = -1;
    /**
     * Number of bits set in removedReal; getRealSize subtracts it, and a value of zero lets reads
     * skip per-row translation.
     */
    protected int              rcountReal    = 0;
    
    private boolean            reseted          = false;  // если файл перезаписан
    /**
     * It grows on every real-row update, also when the same row is updated again, so the code only
     * tests it for being above zero.
     */
    protected int              ucountReal    = 0;    // счетчик updatedReal, updatedMap
    protected final BitSet     updatedReal   = new BitSet();    // rows в реальном индексном файле
    /**
     * Override value for each physical position set in updatedReal; written by updateImpl and
     * returned instead of the file value by the long read paths, never by the int ones.
     */
    protected final Map<Integer, Long>  updatedMap = new HashMap<>();
    
    protected abstract A getRealAccessor() throws IOException;
    protected abstract A getUncommittedAccessor() throws IOException;

    public AbstractTransactionIndexAccessor(final TransactionFSTable table) {
        this.table = table;
    }
    
    protected abstract int size(final A accessor) throws IOException;

    protected abstract long get(final A accessor, final int row) throws IOException;
    protected abstract int getInt(final A accessor, final int row) throws IOException;

    /**
     * Callers pass positions valid for the given accessor: physical positions for the real one,
     * positions already shifted down by getRealSize() for the uncommitted one.
     */
    protected abstract int get(final A accessor, final int[] rows, final int off, final int len, final long[] ids, final int ioff) throws IOException;
    protected abstract int getInt(final A accessor, final int[] rows, final int off, final int len, final int[] ids, final int ioff) throws IOException;

    protected abstract int get(final A accessor, final int start, final long[] ids, final int off, final int len) throws IOException;
    protected abstract int getInt(final A accessor, final int start, final int[] ids, final int off, final int len) throws IOException;

    /**
     * indexOfIntImpl treats a result of -1 as not found and any other result as a position in the
     * given accessor.
     */
    protected abstract int indexOfInt(final A accessor, final int rowId) throws IOException;
    
    /**
     * Because the size is cached, rows that the real accessor gains after this first call are not
     * counted by getRealSize.
     */
    private int getFirstIndex() throws IOException {
        if (firstIndex == -1) {
            final A accessor = getRealAccessor();
            firstIndex = size(accessor);            
        }
        return firstIndex;
    }
    
    // up to actual row number
    private int up(final BitSet bs, final int row){
        // Walks the set bits in ascending order and moves pos one step past each set bit at or
        // below it, giving the position of the row-th clear bit; with bits {1,3} and row 2, pos
        // goes 2→3 (bit 1)→4 (bit 3), so logical row 2 lands on real position 4, the third clear
        // one after 0 and 2.
        int pos = row;
        for (int i = bs.nextSetBit(0); i >= 0 && i <= pos; i = bs.nextSetBit(i + 1)) {
            pos++;
        }
        return pos;
    }

    protected int getRealSize() throws IOException {
        // Live real rows are the real accessor's rows minus the removed ones; 10 rows with 3
        // removed give 7, so logical rows 7 and up belong to the uncommitted accessor.
        return getFirstIndex() - rcountReal;
    }

    private int toRealIndex(final int row) throws IOException {
        return up(removedReal, row);
    }

    protected int getUncommittedSize() throws IOException {
        final A accessor = getUncommittedAccessor();
        return size(accessor);
    }
    
    private int toUncommittedIndex(final int row) throws IOException {
        // Logical rows past the live real rows start at uncommitted position 0; with 7 live real
        // rows, logical row 9 reads uncommitted position 2.
        return row - getRealSize();
    }
    
    protected boolean isReseted(){
        return reseted;
    }
    
    protected boolean hasRemovedReal(){
        return rcountReal > 0;
    }

    protected int sizeImpl() throws IOException {
        return getRealSize() + getUncommittedSize();
    }    

    protected long getImpl(int row) throws IOException {
        // Real rows are translated to a physical position first, since updatedReal and updatedMap
        // are keyed by physical position, not by logical row.
        if (row < getRealSize()) {
            A rid = getRealAccessor();
            row = toRealIndex(row);
            if (ucountReal > 0 && updatedReal.get(row)) {
                return updatedMap.get(row);
            }
            return get(rid, row);
        } else {
            // The uncommitted accessor is read with row minus getRealSize(), like the batch
            // getImpl, which subtracts fi.
            row = toUncommittedIndex(row);
            A rid = getUncommittedAccessor();
            // Values were stored through lo by addImpl and updateImpl; what the uncommitted
            // accessor returns is passed through hi before it is returned.
            return TransactionArefRowsDataAccessor.hi(get(rid, row));
        }
    }

    protected int getImpl(final int[] rows, final int off, final int len,
            final long[] ids, final int ioff) throws IOException {
        // Checks run in a fixed order: nulls, then bounds written as subtractions so off+len
        // cannot overflow; an empty request then returns 0 before any accessor is opened.
        if (rows == null || ids == null)
            throw new NullPointerException();
        else if (off < 0 || len < 0 || len > rows.length - off || ioff < 0
                || len > ids.length - ioff)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        // Each accessor is fetched at most once per call, and only when some row needs it.
        A real = null;     // for reuse under real table
        A com = null; // for reuse under uncommitted table
        final int fi = getRealSize();   // first bound index
        // Rows are handled in runs: first a run of logical rows below fi, then a run at or above
        // fi, repeating until every requested row is filled, so unsorted and mixed requests work
        // and each output slot matches its row.
        for (int s = off, e = s, end = off + len; s < end; s = e) {
            e = s;
            // real table
            if (rcountReal > 0) {
                // subset for real table rows
                for (; e < end; e++) {
                    // With removals present each row needs its own translation, so real rows are
                    // read one at a time and checked against updatedReal.
                    if (rows[e] < fi) {
                        if (real == null)
                            real = getRealAccessor();
                        final int realRow = toRealIndex(rows[e]);
                        if (updatedReal.get(realRow)) {
                            ids[ioff + e - off] = updatedMap.get(realRow);
                        } else {
                            ids[ioff + e - off] = get(real, toRealIndex(rows[e]));
                        }
                    } else
                        break;
                }
            }
            else {
                // subset for real table rows
                for (; e < end; e++) {
                    // With no removals logical rows equal physical positions, so this loop only
                    // measures the run, and the run is fetched in one batch call.
                    if (rows[e] < fi) {
                    } else
                        break;
                }
                if (e > s) {
                    if (real == null)
                        real = getRealAccessor();
                    get(real, rows, s, e - s, ids, ioff + s - off);
                    // check updatedReal
                    if (ucountReal > 0) {
                        // The batch call read file values; rows changed in this transaction are
                        // then overwritten from updatedMap, with rows[i] used directly as the
                        // physical position.
                        for (int i = s; i < e; i++) {
                            if (updatedReal.get(rows[i])) {
                                ids[ioff + i - off] = updatedMap.get(rows[i]);
                            }
                        }
                                        
                    }
                }
            }
            // s now marks the start of the uncommitted run, which is empty when the next row is
            // real again.
            s = e;
            // subset for uncommitted table
            for (; e < end; e++) {
                if (rows[e] >= fi) {
                } else
                    break;
            }
            if (e > s) {
                if (com == null)
                    com = getUncommittedAccessor();
                // The batch primitive expects uncommitted positions, so the caller's rows are
                // shifted down by fi and shifted back in finally, leaving the array as it was even
                // if the read throws.
                for (int i = s; i < e; i++) {
                    rows[i] -= fi;
                }
                try {
                    get(com, rows, s, e - s, ids, ioff + s - off);
                } finally {
                    for (int i = s; i < e; i++) {
                        rows[i] += fi;
                    }
                }
                // Only the output slice written for this run goes through hi; real-row results
                // already in ids are left as read.
                for (int i = ioff + s - off; i < ioff + s - off + e - s; i++) {
                    ids[i] = TransactionArefRowsDataAccessor.hi(ids[i]);
                }
            }
        }
        // Returns len on success, since every requested row is filled or an exception is thrown.
        return len;
    }
    
    protected int getImpl(final int start, final long[] ids) throws IOException {
        return getImpl(start, ids, 0, ids.length);
    }
    
    protected int getImpl(int start, final long[] ids, int off, int len) throws IOException {
        if (ids == null)
            throw new NullPointerException();
        else if (start < 0 || off < 0 || len < 0 || len > ids.length - off)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        // A range ending at or before fi lies wholly on the real side; otherwise it is split at fi
        // into a real part and an uncommitted part.
        final int fi = getRealSize();   // first bound index
        final int end = start + len;
        if (end <= fi) {
            // real table
            final A rid = getRealAccessor();
            // Without removals or updates the logical range equals the physical one, so one
            // contiguous read suffices.
            if (rcountReal == 0 && ucountReal == 0) {
                return get(rid, start, ids, off, len);
            } else {
                if (ucountReal == 0) {
                    get(rid, removedReal, toRealIndex(start), ids, off, len);
                } else {
                    get(rid, removedReal, updatedReal, toRealIndex(start), ids, off, len);
                }
                return len;
            }
        } else {
            final int n = len;
            if (start < fi) {
                // real table
                final A rid = getRealAccessor();
                // l values come from the real side; with fi=5, start=3 and len=6, two real values
                // go to ids[off] and ids[off+1], and four uncommitted values from position 0 go
                // from ids[off+2].
                final int l = fi - start;
                if (ucountReal == 0) {
                    get(rid, removedReal, toRealIndex(start), ids, off, l);
                } else {
                    get(rid, removedReal, updatedReal, toRealIndex(start), ids, off, l);
                }
                start = fi;
                off += l;
                len -= l;                
            }
            if (len > 0) {
                // com table
                final A com = getUncommittedAccessor();
                get(com, start - fi, ids, off, len);
                // The conversion covers only the uncommitted part of the output.
                for (int i = off; i < off + len; i++) {
                    ids[i] = TransactionArefRowsDataAccessor.hi(ids[i]);
                }
            }
            // n keeps the requested length, since len was reduced by the split.
            return n;
        }        
    }
    
    // for real table
    private void get(final A accessor, final BitSet bs, int start, final long[] ids, int off, int len) throws IOException {
        // Reads len values from physical position start while skipping positions set in bs. Each
        // set bit cuts off a chunk read before it, and end moves one further so the skipped
        // position is made up. With bits {2}, start 0 and len 4, it reads 0–1, then start=3 and
        // end=5, and the tail reads 3–4, four values in all.
        int end = start + len;
        while (start < end) {
            final int e = bs.nextSetBit(start);
            if (e < 0 || e >= end) {
                get(accessor, start, ids, off, len);
                break;
            }
            get(accessor, start, ids, off, e - start);
            off += e - start;
            len -= e - start;
            start = e + 1;
            end ++;
        }
    }
    
    // for real table
    private void get(final A accessor, final BitSet removed, final BitSet updated, int start, final long[] ids, int off, int len) throws IOException {
        // Skips removed positions as the one-bitset version does, and also puts updatedMap values
        // at positions set in updated. Once a search finds no updated bit before end, skipUpdated
        // stops further searches except in the final tail without removals. With removed {3},
        // updated {1}, start 0 and len 4, it yields file 0, map 1, file 2, file 4.
        boolean skipUpdated = false;
        int end = start + len;
        while (start < end) {
            int e = removed.nextSetBit(start);
            if (e < 0 || e >= end) {
                // No removed position is left in range: the rest is read in pieces split at each
                // updated position, and the method returns from inside this loop.
                while(true) {                    
                    final int e1 = updated.nextSetBit(start);
                    if(e1 >= 0 && e1 < end) {
                        get(accessor, start, ids, off, e1 - start);
                        ids[off + e1 - start] = updatedMap.get(e1);
                        off += e1 - start + 1;
                        len -= e1 - start + 1;
                        start = e1 + 1;
                        if(start >= end) {
                            return;
                        }
                    } else {
                        get(accessor, start, ids, off, len);
                        return;
                    }
                }
            }
            // check update map
            while(true && !skipUpdated) {                    
                final int e1 = updated.nextSetBit(start);
                if(e1 >= 0 && e1 < end) {                     
                    // An updated position before the next removal is filled by reading up to it
                    // and writing its map value into its slot.
                    if (e1 < e) {
                        get(accessor, start, ids, off, e1 - start);
                        ids[off + e1 - start] = updatedMap.get(e1);
                        off += e1 - start + 1;
                        len -= e1 - start + 1;
                        start = e1 + 1;                                    
                    }
                    else {
                        break;
                    }
                } else  {
                    skipUpdated = true;
                    break;
                }
            }
            get(accessor, start, ids, off, e - start);
            off += e - start;
            len -= e - start;
            start = e + 1;
            end ++;
        }
    }
    
    /**
     * Translates rows as getImpl does, but consults no update overlay and applies no hi conversion
     * to uncommitted values.
     */
    protected int getIntImpl(int row) throws IOException {
        if (row < getRealSize()) {
            A rid = getRealAccessor();
            row = toRealIndex(row);
            return getInt(rid, row);
        } else {
            row = toUncommittedIndex(row);
            A rid = getUncommittedAccessor();
            return getInt(rid, row);
        }
    }
    
    protected int getIntImpl(final int[] rows, final int off, final int len,
            final int[] ids, final int ioff) throws IOException {
        if (rows == null || ids == null)
            throw new NullPointerException();
        else if (off < 0 || len < 0 || len > rows.length - off || ioff < 0
                || len > ids.length - ioff)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        A real = null;     // for reuse under real table
        A com = null; // for reuse under uncommitted table
        final int fi = getRealSize();   // first bound index
        for (int s = off, e = s, end = off + len; s < end; s = e) {
            e = s;
            // real table
            if (rcountReal > 0) {
                // subset for real table rows
                for (; e < end; e++) {
                    // Removals force one translated read per row; with none, the run below is
                    // fetched in one batch.
                    if (rows[e] < fi) {
                        if (real == null)
                            real = getRealAccessor();
                        ids[ioff + e - off] = getInt(real, toRealIndex(rows[e]));
                    } else
                        break;
                }
            }
            else {
                // subset for real table rows
                for (; e < end; e++) {
                    if (rows[e] < fi) {
                    } else
                        break;
                }
                if (e > s) {
                    if (real == null)
                        real = getRealAccessor();
                    getInt(real, rows, s, e - s, ids, ioff + s - off);
                }
            }
            s = e;
            // subset for uncommitted table
            for (; e < end; e++) {
                if (rows[e] >= fi) {
                } else
                    break;
            }
            if (e > s) {
                if (com == null)
                    com = getUncommittedAccessor();
                // Same temporary shift of the caller's rows as in getImpl, restored in finally so
                // the array is unchanged afterwards.
                for (int i = s; i < e; i++) {
                    rows[i] -= fi;
                }
                try {
                    getInt(com, rows, s, e - s, ids, ioff + s - off);
                } finally {
                    for (int i = s; i < e; i++) {
                        rows[i] += fi;
                    }
                }
            }
        }
        return len;
    }
    
    protected int getIntImpl(final int start, final int[] ids) throws IOException {
        return getIntImpl(start, ids, 0, ids.length);
    }
    
    protected int getIntImpl(int start, final int[] ids, int off, int len) throws IOException {
        if (ids == null)
            throw new NullPointerException();
        else if (start < 0 || off < 0 || len < 0 || len > ids.length - off)
            throw new IndexOutOfBoundsException();
        else if (len == 0)
            return 0;
        final int fi = getRealSize();   // first bound index
        final int end = start + len;
        if (end <= fi) {
            // real table
            final A rid = getRealAccessor();
            // Only removals need skipping here, since int reads use no update overlay.
            if (rcountReal == 0) {
                return getInt(rid, start, ids, off, len);
            } else {
                getInt(rid, removedReal, toRealIndex(start), ids, off, len);
                return len;
            }
        } else {
            final int n = len;
            if (start < fi) {
                // real table
                final A rid = getRealAccessor();
                final int l = fi - start;
                getInt(rid, removedReal, toRealIndex(start), ids, off, l);
                start = fi;
                off += l;
                len -= l;                
            }
            if (len > 0) {
                // com table
                final A com = getUncommittedAccessor();
                getInt(com, start - fi, ids, off, len);
            }
            return n;
        }        
    }
    
    // for real table
    private void getInt(final A accessor, final BitSet bs, int start, final int[] ids, int off, int len) throws IOException {
        // Int counterpart of the removal-skipping read; a set bit at exactly end reads len values
        // in the chunk branch, after which start and end both become end+1 and the loop stops.
        int end = start + len;
        while (start < end) {
            final int e = bs.nextSetBit(start);
            if (e < 0 || e > end) {
                getInt(accessor, start, ids, off, len);
                break;
            }
            getInt(accessor, start, ids, off, e - start);
            off += e - start;
            len -= e - start;
            start = e + 1;
            end ++;
        }
    }
    
    /**
     * found rows positions for indexed column
     * <pre>
     *                                                                    rows[]
     * ----------------------@rowId------------------------------------------------------------
     * 1...                  |                                              3, 4 ...              $
     * 1...                  |   2, ...                                     3, 4 ...              $
     * 1...                  |   2, ...                                     alien, alien, 3, 4 ...$
     *                       |    ^   ^                                                           $
     *        tableIndex     |    |   |                                     insertedIndex         $
     *                       |   rowId or not found                                               $
     * 1...                  |   2, ...                rowId, alien, alien, ...,3, 4 ...         $
     *                       |    ^ ^ |                                                           $
     *  tableIndex           | rowId | |    2, rowId, 3, 4,                  insertedIndex         $
     *                            rid |                       
     *                              rid== rowId                              ~ anotherAccessor     $           
     * </pre>     
     */
    protected int indexOfIntImpl(final int rowId) throws IOException {
        // When every real row is removed, fi is 0 and the real accessor is not searched. If the
        // position indexOfInt returns is a removed one, the real accessor is not searched again
        // and the uncommitted accessor is tried.
        final int fi = getRealSize();   // first bound index
        if (fi > 0) {
            final A real = getRealAccessor();
            //[1]find first mention rowId
            final int pos = indexOfInt(real, rowId);
            if (pos != -1) {                
                if (rcountReal == 0) {                                        
                    //[2]real table
                    return pos;                    
                } else if (!removedReal.get(pos)){
                    //[2]translate to real
                    int rval = pos;
                    // Subtracting the removed positions before pos turns the physical position
                    // into a logical row; removed {0,2} and pos 4 give 2, which toRealIndex maps
                    // back to 4.
                    for (int i = removedReal.nextSetBit(0); i != -1 && i < pos; i = removedReal.nextSetBit(i + 1)) {
                        rval--;
                    }
                    return rval;
                };
            }
        }
        // The uncommitted file is searched whenever it has rows.
        if (getUncommittedSize() > 0) {
            final A com = getUncommittedAccessor();
            final int pos = indexOfInt(com, rowId);    
            if (pos != -1) {
                // Uncommitted positions follow the live real rows, so fi is added back.
                return fi + pos;
            } 
        }        
        return -1;
    }


    protected int addImpl(long pos) throws IOException {
        // Only values flagged as uncommitted may be appended, and their lo part is what gets
        // stored.
        if(! TransactionArefRowsDataAccessor.isUncommitted(pos)){
            throw new IOException("Wrong pos " + pos);
        }
        final long lpos = TransactionArefRowsDataAccessor.lo(pos);
        final A accessor = getUncommittedAccessor();
        // getRealSize() is added to what add returns, as reads do for uncommitted positions.
        return getRealSize() + add(accessor, lpos);
    }

    protected int addImpl(long[] pos) throws IOException {
        // Every value is checked and converted before the accessor is touched, so one wrongly
        // flagged value throws with nothing appended.
        final long[] lpos = new long[pos.length];
        for(int i = 0; i < pos.length; i++)
            if(! TransactionArefRowsDataAccessor.isUncommitted(pos[i])){
                throw new IOException("Wrong pos " + pos[i]);
            } else {
                lpos[i] = TransactionArefRowsDataAccessor.lo(pos[i]);
            }
        final A accessor = getUncommittedAccessor();
        return getRealSize() + add(accessor, lpos);
    }
    
    /**
     * Int appends take the value as given, with no flag check and no lo conversion.
     */
    protected int addIntImpl(int pos) throws IOException {
        final A accessor = getUncommittedAccessor();
        return getRealSize() + addInt(accessor, pos);    
    }
    
    protected int addIntImpl(int[] pos) throws IOException {
        final A accessor = getUncommittedAccessor();
        return getRealSize() + addInt(accessor, pos);    
    }
    
    protected int addIntImpl(int[] pos, int off, int len) throws IOException {
        final A accessor = getUncommittedAccessor();
        return getRealSize() + addInt(accessor, pos, off, len);    
    }
    
    
    protected abstract int add(final A accessor, final long pos) throws IOException;
    
    protected abstract int addInt(final A accessor, final int pos) throws IOException;

    protected abstract int add(final A accessor, final long[] pos) throws IOException;
    
    protected abstract int addInt(final A accessor, final int[] pos) throws IOException;

    protected abstract int addInt(final A accessor, final int[] pos, final int off, final int len) throws IOException;

    /**
     * Get rows at indexes, remove it and rewrite indexes
     */
    protected long deleteImpl(final int row) throws IOException {
        // Deleting a real row only marks its physical position; the real accessor is not written.
        // The returned value is read from the real accessor at that position, without the
        // updatedMap overlay. Rows on the uncommitted side cannot be deleted.
        if(row < getRealSize()) {
            final int r = toRealIndex(row);
            removedReal.set(r);
            rcountReal++;
            final A accessor = getRealAccessor();
            return get(accessor, r);
        }
        throw new UnsupportedOperationException("Cannot delete uncommited rows");
    }

    protected int deleteImpl(final int[] rows, final int off, final int len, final long[] ids, final int ioff) throws IOException {
        // Values are read into ids before any row is marked, so ids receives the values as they
        // were before the deletion.
        getImpl(rows, off, len, ids, ioff);
        final int fi = getRealSize();
        // marked holds physical positions, so a row listed twice is counted once by cardinality.
        // Since removedReal changes only after the loop, an uncommitted row in the list throws
        // with no removal applied.
        final BitSet marked = new BitSet();
        int s = off, e = off + len;
        while (s < e) {
            if(rows[s] >= fi){                
                throw new UnsupportedOperationException("Cannot delete uncommited rows");
            }
            // Translations use removedReal as it was before this call; new removals are collected
            // in marked and merged after the loop.
            final int r = rcountReal > 0 ? toRealIndex(rows[s]) : rows[s];
            marked.set(r);
            s ++;
        }
        removedReal.or(marked);
        rcountReal += marked.cardinality();
        return len;
    }

    protected int deleteImpl(int start, final long[] ids, final int off, int len) throws IOException {
        // The range is read before any position is marked, as in the batch delete.
        getImpl(start, ids, off, len);        
        final int fi = getRealSize();  
        int end = start + len;
        int deleted = 0;
        if(start < fi) {
            final int f = toRealIndex(start); 
            // delete marks the next len clear positions from f, which removes len consecutive
            // logical rows from start, bounded by the real accessor's size.
            deleted = delete(removedReal, f, len, getFirstIndex());
            rcountReal += deleted;
            start = start + deleted;
            len = len - deleted;
        } 
        if (len > 0) {
            deleteImpl(end);
        }
        if (start >= fi && len > 0){
           throw new UnsupportedOperationException("Cannot delete uncommited rows");
        }
        return deleted;
    }
    
    /**
     * Walks forward from pos, setting only clear bits and counting them, until len new bits are
     * set or pos reaches max; with bits {2}, pos 1 and len 2, it sets 1 and 3 and returns 2.
     */
    private int delete(final BitSet bs, int pos, final int len, final int max){
        int index = 0;
        while(index < len && pos < max) {
            if(!bs.get(pos)) {
                bs.set(pos);
                index++;
            }
            pos ++;    
        }
        return index;
    }
    
    /**
     * Int counterpart of deleteImpl(int): marks the physical position and returns the int read
     * there.
     */
    protected int deleteIntImpl(final int row) throws IOException {
        if(row < getRealSize()) {
            final int r = toRealIndex(row);
            removedReal.set(r);
            rcountReal++;
            final A accessor = getRealAccessor();
            return getInt(accessor, r);
        }
        throw new UnsupportedOperationException("Cannot delete uncommited rows");
    }

    protected int deleteIntImpl(final int[] rows, final int off, final int len, final int[] ids, final int ioff) throws IOException {
        // Same two-phase marking as the long batch delete: values are read first, then positions
        // are collected in a fresh set and merged.
        getIntImpl(rows, off, len, ids, ioff);
        final int fi = getRealSize();
        final BitSet marked = new BitSet();
        int s = off, e = off + len;
        while (s < e) {
            if(rows[s] >= fi){                
                throw new UnsupportedOperationException("Cannot delete uncommited rows");
            }
            final int r = rcountReal > 0 ? toRealIndex(rows[s]) : rows[s];
            marked.set(r);
            s ++;
        }
        removedReal.or(marked);
        rcountReal += marked.cardinality();
        return len;
    }

    protected int deleteIntImpl(int start, final int[] ids, final int off, int len) throws IOException {
        getIntImpl(start, ids, off, len);        
        final int fi = getRealSize();  
        int end = start + len;
        int deleted = 0;
        if(start < fi) {
            final int f = toRealIndex(start); 
            deleted = delete(removedReal, f, len, getFirstIndex());
            rcountReal += deleted;
            start = start + deleted;
            len = len - deleted;
        } 
        if (len > 0) {
            deleteImpl(end);
        }
        if (start >= fi && len > 0){
           throw new UnsupportedOperationException("Cannot delete uncommited rows");
        }
        return deleted;
    }

    
    /**
     * For a real row the pos must not be flagged as uncommitted; it is only recorded under the
     * physical position in updatedReal and updatedMap, replacing any earlier value. For an
     * uncommitted row the pos must be flagged, and its lo part is written to the uncommitted
     * accessor. Mixing the two throws an IOException.
     */
    protected void updateImpl(final int row, final long pos) throws IOException {
        boolean b = TransactionArefRowsDataAccessor.isUncommitted(pos);
        if(row < getRealSize()){
            if(b){
                throw new IOException("Wrong pos for real row");
            } else {
                int realRow = toRealIndex(row);
                ucountReal++;
                updatedReal.set(realRow);
                updatedMap.put(realRow, pos);
                return;
            }
        } else {
            if(b){
                final A accessor = getUncommittedAccessor();
                update(accessor, toUncommittedIndex(row), TransactionArefRowsDataAccessor.lo(pos));            
                return;
            } else {
                throw new IOException("Cannot update in real index");
            }
        }
    }
        
    protected void updateImpl(final int[] id, final int off, final int len, final long[] npos, final int poff) throws IOException {
        // Rows are updated one by one in order, so an exception leaves the earlier updates
        // applied.
        for(int i = 0; i < len; i++)
            updateImpl(id[off + i], npos[poff + i]);
    }
    
    /**
     * Int updates are written straight into whichever accessor holds the row, with no flag check
     * and no in-memory overlay.
     */
    protected void updateIntImpl(int row, final int pos) throws IOException {
        final A accessor;        
        if(row < getRealSize()){
            accessor = getRealAccessor();
            row = toRealIndex(row);
        }
        else {
            accessor = getUncommittedAccessor();
            row = toUncommittedIndex(row);
        }
        updateInt(accessor, row, pos);
    }

    
    protected void updateIntImpl(final int[] id, final int off, final int len, final int[] npos, final int poff) throws IOException {
        for(int i = 0; i < len; i++)
            updateIntImpl(id[off + i], npos[poff + i]);
    }    
    
    protected abstract void update(final A accessor, final int row, final long pos) throws IOException;
    protected abstract void updateInt(final A accessor, final int row, final int pos) throws IOException;

    protected void resetImpl() throws IOException {
        // After reset the real side counts as empty. Setting firstIndex to 0 rather than -1 keeps
        // getFirstIndex from reading the real size again, so getRealSize is 0 and every logical
        // row maps to the uncommitted accessor, which is reset last.
        reseted = true;
        removedReal.clear();
        rcountReal = 0;
        firstIndex = 0;
        ucountReal = 0;
        updatedMap.clear();
        updatedReal.clear();
        final A accessor = getUncommittedAccessor();
        reset(accessor);        
    }
    
    protected abstract void reset(final A accessor) throws IOException;
    

}

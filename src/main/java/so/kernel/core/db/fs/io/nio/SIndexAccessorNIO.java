/*
 * Keeps a sorted secondary index for one column as a flat file of 4-byte row indices, ordered by
 * that column's value. Lookups binary-search the file: each probed slot gives a row index,
 * RowsIndexAccessor maps it to a data position, and RowsDataAccessor supplies the stored column
 * value to compare. Single inserts and batch flushes shift the file tail to open room. Bulk
 * loading goes init, then add per entry, then flush(); between init and flush() the blocked flag
 * makes every read dump a stack trace. Time spent searching and flushing is summed into two
 * counters.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;

public class SIndexAccessorNIO extends IndexNIOAccessor implements SIndexAccessor {
    /**
     * Column number whose values define the index order; used both to pick the key from a Row or
     * array and to read the stored value.
     */
    private final int scolumn;
    /**
     * Total milliseconds spent in the three findPosition methods.
     */
    private long bsearch = 0;
    /**
     * Total milliseconds spent in flush(int[][], int).
     */
    private long flush = 0;
    
    public SIndexAccessorNIO(File dir, FSTable table, int scolumn){
        super(new File(dir, table.getSIndex(scolumn)));
        this.scolumn = scolumn;
    }

    /**
     * Sign convention used by every search: a negative result means the search key o1 sorts before
     * stored value o2. A null stored value gives -1, so any key sorts before nulls; a key that is
     * not Comparable gives 1 and the search moves right.
     */
    private int comp(Object o1, Object o2){
        if (o2 == null) return -1;
        if(o1 instanceof Comparable)
            return ((Comparable)o1).compareTo(o2);
        return 1;
    }

    private int compRow(FSTable table, RowsDataAccessor rd, int pos, Row row) throws IOException{
        Object val = rd.getValue(table, pos, scolumn);
        return comp(row.get(scolumn), val);
    }

    private int compRow(FSTable table, RowsDataAccessor rd, int pos, Object[] values) throws IOException{
        Object val = rd.getValue(table, pos, scolumn);
        return comp(values[scolumn], val);
    }

    private int compRow(FSTable table, RowsDataAccessor rd, int pos, Object values) throws IOException{
        Object val = rd.getValue(table, pos, scolumn);
        return comp(values, val);
    }
    
    /**
     * Returns the slot of an entry comparing equal to the row's key, or otherwise the insertion
     * point, searching slots start..end-1.
     */
    private int binarySearch(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int start, int end) throws IOException{
        int s = start, e = end - 1;
        while(s <= e){
            int m = (s + e)/2;
            long lpos = getRowIndexPos(m);
            long frame = in.getFramePos(); //get frame
            int len = in.getFrameLen();
            int rowIndex, pos, cmp;
            // Taken when no frame is loaded (-1) or slot lpos does not lie between the frame start
            // and its last full int. Before the usual middle probe, the code probes near the
            // window's edges to narrow s and e. For example, lpos 4000 gives p 3488. Slot s is
            // read if it lies at or after p; otherwise slot p/4 is read. The last slot that fits
            // in the frame is then checked against e in the same way.
            if(frame == -1 || frame > lpos || lpos >= frame + (long) len - 4){
                // middle entry lies outside the loaded frame: probe the frame boundaries first
                long p = lpos - 512;
                p = p < 0 ? 0 : p;
                int s1 = s;
                synchronized(this){
                    in.setPosition(p);
                    long lpos2 = getRowIndexPos(s);
                    if(lpos2 < p)
                        s1 = (int)(p / 4);
                    else if(lpos2 > p)
                        in.setPosition(lpos2);
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, row);
                // A match at the lower probe ends the search at once.
                if(cmp == 0)
                    return s1;
                if(cmp < 0){
                    e = s1 - 1;
                    continue;
                }
                s = s1 + 1;
                // p now points at the last int that fits in the frame that starts at the earlier
                // p.
                p += in.getFrameLen() - 4;
                int e1 = e;
                synchronized(this){
                    long lpos2 = getRowIndexPos(e);
                    if(lpos2 > p){
                        e1 = (int)(p / 4);
                        in.setPosition(p);
                    }else if(lpos2 <= p){
                        in.setPosition(lpos2);
                    }
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, row);
                if(cmp == 0)
                    return e1;
                // Key at or after the upper probe: everything up to e1 is excluded.
                if(cmp >= 0){
                    s = e1 + 1;
                    continue;
                }
                e = e1 - 1;
            }
            // Ordinary binary-search step on the middle slot. The reposition and read share the
            // lock, so no other thread moves the stream between them.
            synchronized(this){
                in.setPosition(lpos);
                rowIndex = in.getInt();
            }
            pos = ri.getPosition(rowIndex);
            cmp = compRow(table, rd, pos, row);
            if(cmp == 0)
                return m;
            else if(cmp < 0)
                e = m - 1;
            else
                s = m + 1;
        }
        // No match: s is where the key would be inserted.
        return s;
    }

    /**
     * Same search as the Row version, taking the key from values[scolumn].
     */
    private int binarySearch(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int start, int end) throws IOException{
        int s = start, e = end - 1;
        while(s <= e){
            int m = (s + e)/2;
            long lpos = getRowIndexPos(m);
            long frame = in.getFramePos(); //get frame
            int len = in.getFrameLen();
            int rowIndex, pos, cmp;
            if(frame == -1 || frame > lpos || lpos >= frame + (long) len - 4){
                long p = lpos - 512;
                p = p < 0 ? 0 : p;
                int s1 = s;
                synchronized(this){
                    in.setPosition(p);
                    long lpos2 = getRowIndexPos(s);
                    if(lpos2 < p)
                        s1 = (int)(p / 4);
                    else if(lpos2 > p)
                        in.setPosition(lpos2);
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, values);
                if(cmp == 0)
                    return s1;
                if(cmp < 0){
                    e = s1 - 1;
                    continue;
                }
                s = s1 + 1;
                p += in.getFrameLen() - 4;
                int e1 = e;
                long lpos2 = getRowIndexPos(e);
                synchronized(this){
                    if(lpos2 > p){
                        e1 = (int)(p / 4);
                        in.setPosition(p);
                    }else if(lpos2 <= p){
                        in.setPosition(lpos2);
                    }
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, values);
                if(cmp == 0)
                    return e1;
                if(cmp >= 0){
                    s = e1 + 1;
                    continue;
                }
                e = e1 - 1;
            }
            synchronized(this){
                in.setPosition(lpos);
                rowIndex = in.getInt();
            }
            pos = ri.getPosition(rowIndex);
            cmp = compRow(table, rd, pos, values);
            if(cmp == 0)
                return m;
            else if(cmp < 0)
                e = m - 1;
            else
                s = m + 1;
        }
        return s;
    }

    /**
     * Upper-bound search: returns the first slot whose stored value sorts after val. Equal values
     * move s right instead of stopping. With stored values 1,3,3,5 and val 3, the probes move s to
     * 2, then 3; slot 3 holds 5, so e becomes 2 and the result is 3.
     */
    private int binarySearchGT(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object val, int start, int end) throws IOException{
        int s = start, e = end - 1;
        while(s <= e){
            int m = (s + e)/2;
            long lpos = getRowIndexPos(m);
            long frame = in.getFramePos(); //get frame
            int len = in.getFrameLen();
            int rowIndex, pos, cmp;
            if(frame == -1 || frame > lpos || lpos >= frame + (long) len - 4){
                long p = lpos - 512;
                p = p < 0 ? 0 : p;
                int s1 = s;
                synchronized(this){
                    in.setPosition(p);
                    long lpos2 = getRowIndexPos(s);
                    if(lpos2 < p)
                        s1 = (int)(p / 4);
                    else if(lpos2 > p)
                        in.setPosition(lpos2);
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, val);
                if(cmp < 0){
                    e = s1 - 1;
                    continue;
                }
                s = s1 + 1;
                p += in.getFrameLen() - 4;
                int e1 = e;
                long lpos2 = getRowIndexPos(e);
                synchronized(this){
                    if(lpos2 > p){
                        e1 = (int)(p / 4);
                        in.setPosition(p);
                    }else if(lpos2 <= p){
                        in.setPosition(lpos2);
                    }
                    rowIndex = in.getInt();
                }
                pos = ri.getPosition(rowIndex);
                cmp = compRow(table, rd, pos, val);
                if(cmp >= 0){
                    s = e1 + 1;
                    continue;
                }
                e = e1 - 1;
            }
            synchronized(this){
                in.setPosition(lpos);
                rowIndex = in.getInt();
            }
            pos = ri.getPosition(rowIndex);
            cmp = compRow(table, rd, pos, val);
            if(cmp < 0)
                e = m - 1;
            else
                s = m + 1;
        }
        return s;
    }

    @Override
    public int findPosition(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri,
            Row row, int start, int end) throws IOException {
        // An empty range gives 0 without touching the file.
        if (end == 0) return 0;
        // A null key is placed at the end, after every non-null value.
        if(row.get(scolumn) == null) return end;
        synchronized(this){
            // A read while a bulk load is still open is reported with a stack trace but still
            // proceeds.
            if(blocked) Thread.dumpStack();
        }
        long s = System.currentTimeMillis();
        try{
            // binarySearch treats end as exclusive.
            return binarySearch(table, rd, ri, row, start, end);
        } finally{
            long e = System.currentTimeMillis();
            bsearch += (e - s);
        }
    }

    /**
     * Array variant of findPosition with the same empty, null and timing rules.
     */
    public int findPosition(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri,
            Object[] values, int start, int end) throws IOException {
        if (end == 0) return 0;
        if(values[scolumn] == null) return end;
        synchronized(this){
            if(blocked) Thread.dumpStack();
        }
        long s = System.currentTimeMillis();
        try{
            return binarySearch(table, rd, ri, values, start, end);
        } finally{
            long e = System.currentTimeMillis();
            bsearch += (e - s);
        }
    }

    @Override
    public int findPositionGT(FSTable table, RowsDataAccessor rd,
            RowsIndexAccessor ri, Object val, int start, int end) throws IOException {
        if (end == 0) return 0;
        if(val == null) return end;
        long s = System.currentTimeMillis();
        try{
            synchronized(this){
                if(blocked) Thread.dumpStack();
            }
            return binarySearchGT(table, rd, ri, val, start, end);
        }finally{
            long e = System.currentTimeMillis();
            bsearch += (e - s);
        }
    }

    @Override
    protected long getRowIndexPos(int row) {
        // Slot n lives at byte 4*n; slot 10 is at byte 40.
        long pos = row & 0xFFFFFFFF;
        pos = pos * 4;
        return pos;
    }

    @Override
    public int convertToRow(int srow) throws IOException {
        // A slot number in sorted order is turned into the row index stored there.
        return get(srow);
    }

    @Override
    public int[] convertToRows(int[] srows) throws IOException {
        return get(srows);
    }

    @Override
    public int[] convertToRows(int start, int len) throws IOException {
        return get(start, len);
    }

    /**
     * The rows argument counts the new row, so the search covers the rows-1 existing entries. For
     * example, with rows 5 and index 4 the entry goes at byte 16 with no tail shift. An index
     * before the end first calls NIOUtil.insert for 4 bytes at that offset. The return value is
     * the slot the row landed in.
     */
    @Override
    public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri,
            Row row, int rowIndex, int rows) throws IOException {
        int index = findPosition(table, rd, ri, row, 0, rows - 1);
        long pos = getRowIndexPos(index);
        if (index < rows -1){
            NIOUtil.insert(getChannel(), pos, 4);
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.putInt(rowIndex);
        buf.flip();
        getChannel().write(buf, pos);
        return index;
    }

    @Override
    public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri,
            Object[] values, int rowIndex, int rows) throws IOException {
        int index = findPosition(table, rd, ri, values, 0, rows - 1);
        long pos = getRowIndexPos(index);
        if (index < rows -1){
            NIOUtil.insert(getChannel(), pos, 4);
        }
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.putInt(rowIndex);
        buf.flip();
        getChannel().write(buf, pos);
        return index;
    }

    /**
     * Each entry of sindex is a pair: target slot, then row index. The pairs must be in ascending
     * slot order for the run detection below.
     */
    @Override
    public void flush(int[][] sindex, int rows) throws IOException {
        long s = System.currentTimeMillis();
        try{
            flush1(sindex, rows);
        } finally{
            long e = System.currentTimeMillis();
            flush += (e - s);
        }
    }

    private void flush1(int[][] sindex, int rows) throws IOException {
        // Runs before the file is reshaped, since the inserts below move entries under whatever
        // frame in holds.
        in.free();
        // Sized for every pair, so any run fits in one write.
        ByteBuffer buf = ByteBuffer.allocateDirect(4 * sindex.length);
        int start = 0;
        // The loop stops once start reaches the slots that fill the end of the file; those are
        // written in one pass below. With rows 10, slots {2,3,7} form runs [2,3] and [7], and each
        // run gets its own insert. With slots {8,9} the loop never runs, because 8 is not less
        // than 10-2.
        while(start < sindex.length && sindex[start][0] < rows - sindex.length + start){
            int end = -1;
            // A run ends at the first pair whose slot does not follow the previous one by exactly
            // 1.
            for (int i = start + 1; end == -1 && i < sindex.length; i++) {
                if (sindex[i][0] != sindex[i - 1][0] + 1)
                    end = i;
            }
            
            if (end == -1) end = sindex.length;
            
            long pos = getRowIndexPos(sindex[start][0]);
            // Room for the whole run is opened at its first slot in one call, so the slots of
            // later runs account for the entries already placed.
            NIOUtil.insert(getChannel(), pos, 4 * (end - start));
            buf.clear();
            for (int i = start; i < end; i++) {
                buf.putInt(sindex[i][1]);
            }
            buf.flip();

            getChannel().write(buf, pos);

            start = end;
        }
        // Trailing entries are written without NIOUtil.insert.
        if (start < sindex.length) {
            long pos = getRowIndexPos(sindex[start][0]);
            buf.clear();
            for (int i = start; i < sindex.length; i++) {
                buf.putInt(sindex[i][1]);
            }
            buf.flip();
            getChannel().write(buf, pos);
        }

    }
    
    /**
     * The rows argument includes the new row, so the value goes in slot rows-1, after a 4-byte
     * NIOUtil.insert at that offset.
     */
    @Override
    public void append(int rindex, int rows) throws IOException {
        long pos = getRowIndexPos(rows - 1);
        NIOUtil.insert(getChannel(), pos, 4);
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.putInt(rindex);
        buf.flip();
        getChannel().write(buf, pos);
    }
    
    /**
     * True from init until flush(); the read paths dump a stack trace while it is set.
     */
    private boolean blocked = false;
    /**
     * Count of bytes written by the bulk-load path, compared with the channel position before each
     * write.
     */
    private long saved = 0;
    
    @Override
    public synchronized void init(int rows) throws IOException {
        // Bulk loading starts from an empty file at position 0, because add writes sequentially at
        // the channel position.
        this.getChannel().truncate(0);
        this.getChannel().position(0);
        int len = 4 * rows;
        // The buffer is capped at 2048 bytes (512 entries). With rows 100 it is 400 bytes; with
        // rows 1000 it is 2048.
        if (len > 2048)
            len = 2048;
        buffer = ByteBuffer.allocateDirect(len);
        blocked = true;
    }
    private ByteBuffer buffer;
    @Override
    public void add(int rindex) throws IOException {
        // Frees space before the put so a full buffer never overflows.
        if (buffer.remaining() < 4)
            flush(4);
        buffer.putInt(rindex);
    }

    @Override
    public void flush() throws IOException {
        // Writes any pending entries, then ends the bulk load so reads stop reporting.
        if (buffer.position() != 0)
            flush(0);
        synchronized(this){
            blocked = false;
        }
    }

    /**
     * Writes buffered ints at the channel position. With remaind 0 it loops until all are written.
     * Otherwise it loops until more than remaind bytes of the buffer are free.
     */
    private void flush(int remaind) throws IOException {
        FileChannel channel = getChannel();
        while (true) {
            buffer.flip();
            synchronized(this){
                // A channel position that no longer matches the bytes this path has written is
                // logged but not corrected.
                if(channel.position() != saved)
                    Logger.getLogger(SIndexAccessorNIO.class.getName()).log(Level.INFO, "Trap activate {0}", channel.position());

                int len = channel.write(buffer);
                saved += len;
            }
            if (buffer.hasRemaining()) {
                // Unwritten bytes move to the front, and the buffer is left ready for more puts.
                buffer.compact();
                if (remaind == 0 || buffer.remaining() <= remaind)
                    continue;
            } else {
                buffer.clear();
            }
            break;
        }
    }

    @Override
    protected int get(int row) throws IOException{
        synchronized(this){
            if(blocked) Thread.dumpStack();
        }
        return super.get(row);
    }

    @Override
    protected int[] get(int[] rows) throws IOException {
        synchronized(this){
            if(blocked) Thread.dumpStack();
        }
        return super.get(rows);
    }

    @Override
    protected int[] get(int start, int len) throws IOException{
        synchronized(this){
            if(blocked) Thread.dumpStack();
        }
        return super.get(start, len);
    }
    
}

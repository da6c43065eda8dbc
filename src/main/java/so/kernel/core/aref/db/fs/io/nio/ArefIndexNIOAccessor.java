package so.kernel.core.aref.db.fs.io.nio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.util.HashMapInt;

/**
 * Index file layout: a 4-byte header followed by one 4-byte entry per row, so row r starts at byte
 * 4 + 4*r.
 */
public class ArefIndexNIOAccessor extends AbstractNIOAccessor {

    // Maximum difference of index in single query to consider it as a
    // pack query (to pack the file reads). If the difference of
    // indexes exceeds that number the single query will be issued
    private static final int ROWS_IN_BUF = 256;
    private static final long HEADER_LEN = 4;

    // the length of the index
    protected int len;
    // the map indexes -> query posititions (used for multy get)
    protected final HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();


    protected NIStream in;


    protected ArefIndexNIOAccessor(File f) {
        super(f);
    }

    // check the file correctness and get its length
    protected void initLen() throws IOException {
        // Every entry is 4 bytes, so any trailing bytes that do not make a whole entry are cut off
        // before the count is taken. For example, a 22-byte file is truncated to 20 bytes.
        long l = in.length();
        if ((l % 4) != 0) {
            l = l - l % 4;
            FileChannel channel = getChannel();
            channel.truncate(l);
        }
        // The header occupies one 4-byte slot, so a 20-byte file holds 20/4 - 1 = 4 entries.
        len = (int) (l / 4) - 1;
    }


    @Override
    protected void openImpl() throws IOException {
        super.openImpl();
        in = new NIStream(getChannel());
        // Needs `in` already set, since initLen reads the length through it.
        initLen();
    }

    @Override
    protected void closeImpl() throws IOException {
        in = null;
        super.closeImpl();
    }

    /**
     * The shift is done on a long so that large row numbers do not overflow int. For example, row
     * 3 maps to 3*4 + 4 = 16.
     */
    protected long getRowIndexPos(int row) {
        long pos = row;
        pos <<= 2;  // row*4
        pos += HEADER_LEN;
        return pos;
    }

    /**
     * tmpMap maps a row number to its slot in rval. It must have been filled by the caller for
     * every row passed here.
     */
    private void setRowPosition(HashMapInt<Integer> tmpMap, int row, int[] rval, int val) {
        int index = tmpMap.get(row);
        rval[index] = val;
    }

    private void setRowsPosition(HashMapInt<Integer> tmpMap, int[] rows, int start, int end, int[] rval) throws IOException {
        for (int i = start; i < end; i++) {
            int val;
            // Positioning and reading share the stream `in`, so both happen under one lock. This
            // stops another thread from moving the position between the two calls.
            synchronized (this) {
                in.setPosition(getRowIndexPos(rows[i]));
                val = in.getInt();
            }
            setRowPosition(tmpMap, rows[i], rval, val);
        }
    }

    // long versions
    private void setRowLongPosition(HashMapInt<Integer> tmpMap, int row, long[] rval, long val) {
        int index = tmpMap.get(row);
        rval[index] = val;
    }

    private void setRowsLongPosition(HashMapInt<Integer> tmpMap, int[] rows, int start, int end, long[] rval) throws IOException {
        for (int i = start; i < end; i++) {
            long val;
            synchronized (this) {
                in.setPosition(getRowIndexPos(rows[i]));
                val = in.getInt() & 0xffffffffL;
            }
            setRowLongPosition(tmpMap, rows[i], rval, val);
        }
    }


    /**
     * Reads the index value row in the file
     *
     * @param row the row in the index
     *
     * @return the position of the row in the data
     */
    protected int getImpl(int row) throws IOException {
        checkOpen();
        long pos = getRowIndexPos(row);
        // The setPosition/getInt pair must stay atomic because `in` holds a single shared
        // position.
        synchronized (this) {
            in.setPosition(pos);
            return in.getInt();
        }
    }

    protected long getLongImpl(int row) throws IOException {
        return getImpl(row) & 0xffffffffL;
    }

    protected int[] getImpl(int[] rows) throws IOException {
        int[] rval = new int[rows.length];
        getImpl(rows, 0, rows.length, rval, 0);
        return rval;
    }
    
    protected long[] getLongImpl(int[] rows) throws IOException {
        long[] rval = new long[rows.length];
        getLongImpl(rows, 0, rows.length, rval, 0);
        return rval;
    }
    
    protected int getImpl(int[] rows, int[] rval) throws IOException {
        return getImpl(rows, 0, Math.min(rows.length, rval.length), rval, 0);
    }
    
    protected int getLongImpl(int[] rows, long[] rval) throws IOException {
        return getLongImpl(rows, 0, Math.min(rows.length, rval.length), rval, 0);
    }
    
    /**
     * Reads the indexes of the data rows corresponding to indexes of
     * queried rows
     *
     * @param rows the indexes of the queried rows
     * @param off the offset in the rows
     * @param len the number of rows to be read
     *
     * @return the number of rows read
     */
    protected int getImpl(int[] rows, int off, int len, int[] rval, int roff) throws IOException {
        // The checks follow the InputStream.read(byte[], int, int) convention. Writing them as
        // `len > length - off` avoids the int overflow that `off + len` could cause.
        if (rows == null || rval == null) {
            throw new NullPointerException();
        }

        if (off < 0 || len < 0 || len > rows.length - off || roff < 0 || len > rval.length - roff) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }
        checkOpen();
        HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
        try {
            // tmpMap is local to this call, so concurrent readers do not share it.
            final int end = off + len;
            for (int i = off; i < end; i++) {
                tmpMap.put(rows[i], roff + i - off);
            }
            int[] tmp = new int[len];
            System.arraycopy(rows, off, tmp, 0, len);
            // Sorting the requested rows lets nearby rows be read in one group.
            Arrays.sort(tmp);

            int start = 0;
            int i;

            while (start < tmp.length) {
                // A group grows while each row lies fewer than ROWS_IN_BUF rows after the group's
                // first row. For example, the sorted rows 5, 100 and 400 form the groups {5, 100}
                // and {400}.
                for (i = start + 1; (i < tmp.length) && ((tmp[i] - tmp[start]) < ROWS_IN_BUF); i++) {
                    ;
                }
                // A group that holds only one row goes through getImpl(int), which also checks
                // that the accessor is open.
                if ((i - start) == 1) {  // only one row -- use the simple version
                    int val = getImpl(tmp[start]);
                    setRowPosition(tmpMap, tmp[start], rval, val);
                } else {
                    setRowsPosition(tmpMap, tmp, start, i, rval);
                }

                start = i;
            }
            for (i = off; i < end; i++) {
                rval[roff + i - off] = rval[tmpMap.get(rows[i])];
            }
            // Counts all requested rows, duplicates included.
            return tmp.length;
        } finally {
            tmpMap.clear();
        }
    }

    protected int getLongImpl(int[] rows, int off, int len, long[] rval, int roff) throws IOException {
        if (rows == null || rval == null) {
            throw new NullPointerException();
        }

        if (off < 0 || len < 0 || len > rows.length - off || roff < 0 || len > rval.length - roff) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }
        checkOpen();
        HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
        try {
            final int end = off + len;
            for (int i = off; i < end; i++) {
                tmpMap.put(rows[i], roff + i - off);
            }
            int[] tmp = new int[len];
            System.arraycopy(rows, off, tmp, 0, len);
            Arrays.sort(tmp);

            int start = 0;
            int i;

            while (start < tmp.length) {
                for (i = start + 1; (i < tmp.length) && ((tmp[i] - tmp[start]) < ROWS_IN_BUF); i++) {
                    ;
                }
                if ((i - start) == 1) {  // only one row -- use the simple version
                    long val = getImpl(tmp[start]);
                    setRowLongPosition(tmpMap, tmp[start], rval, val);
                } else {
                    setRowsLongPosition(tmpMap, tmp, start, i, rval);
                }

                start = i;
            }
            for (i = off; i < end; i++) {
                rval[roff + i - off] = rval[tmpMap.get(rows[i])];
            }
            return tmp.length;
        } finally {
            tmpMap.clear();
        }
    }

    /**
     * Returns the indexes of the data rows corresponding to indexes of
     * queried rows
     *
     * @param start the start position of the queried rows
     * @param len the number of the rows
     *
     * @return the array of indexes of the corresponding data rows
     */
    protected int[] getImpl(int start, int len) throws IOException {
        int[] rval = new int[len];
        getImpl(start, rval, 0, len);
        return rval;
    }

    protected long[] getLongImpl(int start, int len) throws IOException {
        long[] rval = new long[len];
        getLongImpl(start, rval, 0, len);
        return rval;
    }

    /**
     * Get (read) multiple references in the index
     * 
     * @param start start row in the index
     * @param rval values read
     * @param off offset in the rval
     * @param len length to be read
     * @return length read
     * @throws java.io.IOException
     */
    protected int getImpl(int start, int[] rval, int off, int len) throws IOException {
        if (rval == null) {
            throw new NullPointerException();
        }
        if (start < 0 || off < 0 || len < 0 || len > rval.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        checkOpen();
        // The buffer holds at most ROWS_IN_BUF entries (1024 bytes). Longer ranges are read in
        // several passes through the loop.
        int bufLen = ((len < ROWS_IN_BUF) ? len : ROWS_IN_BUF);
        ByteBuffer bbuf = ByteBuffer.allocateDirect(bufLen * 4);
        long pos = getRowIndexPos(start);
        int row = start;
        final int end = start + len;

        long epos = getRowIndexPos(end);
        FileChannel channel = getChannel();
        if(epos>channel.size()){
            System.out.println("possible error!!! The file is "+channel.size()+" start="+start+" len="+len+" pos="+pos+" epos="+epos);
        }
        // Each pass reads from the absolute position `pos`. The channel's own position is not used
        // and is left unchanged.
        for (; row < end;) {
            bbuf.clear();
            int r;
            synchronized (this) {
                r = channel.read(bbuf, pos);
            }

            // Reaching end of file before `end` rows have been read fails the whole call. rval may
            // already be partly filled at that point.
            if (r == -1) {
                throw new EOFException();
            }
            // A read of zero bytes makes no progress, so the loop sleeps for 10 ms and tries
            // again. An interrupt during the sleep is swallowed.
            if (r == 0) {  // nothing read: wait a little and retry
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // flip must come before asIntBuffer, so that the view's limit equals the number of
            // whole ints just read.
            bbuf.flip();

            IntBuffer buf = bbuf.asIntBuffer();
            int plen = buf.limit();
            // The count is limited to the rows still needed, so a full buffer near the end of the
            // range does not write past rval[off + len - 1].
            plen = (plen < end - row) ? plen : end - row;
            for (int i = 0; i < plen; i++) {
                int v = bbuf.getInt();
                rval[off + (row - start) + i] = v;
            }
            row += plen;
            // Advance by exactly the ints consumed. A partial read that ends mid-int re-reads
            // those bytes on the next pass.
            pos += plen * 4L;
        }
        return len;
    }

    protected int getLongImpl(int start, long[] rval, int off, int len) throws IOException {
        if (rval == null) {
            throw new NullPointerException();
        }
        if (start < 0 || off < 0 || len < 0 || len > rval.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        checkOpen();
        int bufLen = ((len < ROWS_IN_BUF) ? len : ROWS_IN_BUF);
        ByteBuffer bbuf = ByteBuffer.allocateDirect(bufLen * 4);
        long pos = getRowIndexPos(start);
        int row = start;
        final int end = start + len;

        long epos = getRowIndexPos(end);
        FileChannel channel = getChannel();
        if(epos>channel.size()){
            System.out.println("possible error!!! The file is "+channel.size()+" start="+start+" len="+len+" pos="+pos+" epos="+epos);
        }
        
        for (; row < end;) {
            bbuf.clear();
            int r;
            synchronized (this) {
                r = channel.read(bbuf, pos);
            }

            if (r == -1) {
                throw new EOFException();
            }
            if (r == 0) {  // nothing read: wait a little and retry
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                continue;
            }
            
            bbuf.flip();

            IntBuffer buf = bbuf.asIntBuffer();
            int plen = buf.limit();
            plen = (plen < end - row) ? plen : end - row;
            for (int i = 0; i < plen; i++) {
                long v = bbuf.getInt()&0xffffffffL;
                rval[off + (row - start) + i] = v;
            }
            row += plen;
            pos += plen * 4L;
        }
        return len;
    }

    /**
     * Add the row index into the tail of the secondary sequence.
     *
     * @param rowId the position in the data for the new index.
     *
     */
    protected void insertImpl(long rowId) throws IOException {
        in.free();
        FileChannel channel = getChannel();
        ByteBuffer buf = ByteBuffer.allocateDirect(4);

        // The new entry goes right after the last one, at the slot numbered by the current count
        // `len`.
        long lpos = getRowIndexPos(len);
        buf.clear();
        // Only the low 32 bits of rowId are stored, because each entry is 4 bytes.
        buf.putInt((int) rowId);
        buf.flip();
        channel.write(buf, lpos);
        len++;
    }

    protected void insertImpl(long[] rowsId) throws IOException {
        in.free();
        FileChannel channel = getChannel();

        ByteBuffer buf = ByteBuffer.allocateDirect(rowsId.length << 2);
        for (int i = 0; i < rowsId.length; i++) {
            buf.putInt((int) rowsId[i]); // get only the lower part of the position !!!
        }
        buf.flip();

        // All entries are written with one channel write, placed right after the current last
        // entry.
        long lpos = getRowIndexPos(len);

        channel.write(buf, lpos);
        len += rowsId.length;
    }

    /**
     * Delete the index with the given row. Shift rightward indexes
     * consequently.
     *
     * @param row the row in the index to be deleted.
     *
     * @return the value stored at the deleted row
     */
    protected long deleteImpl(int row) throws IOException {
        in.free();
        FileChannel channel = getChannel();
        long pos = getRowIndexPos(row);
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        channel.read(buf, pos);
        buf.flip();
        long rval = buf.getInt() & 0xffffffffL;

        pos += 4;
        // Every entry after the deleted one is copied back by 4 bytes, one at a time. The final
        // truncate then drops the now-duplicated last slot.
        for (; pos < channel.size(); pos += 4) {
            buf.clear();
            channel.read(buf, pos);
            buf.flip();
            channel.write(buf, pos - 4);
        }
        channel.truncate(pos - 4);
        len--;
        return rval;
    }

    /**
     * Delete the index with the given record ids. Shift rightward indexes
     * consequently.
     *
     * @param rows The indexes to be deleted
     *
     * @return how many rows were deleted (from active data)
     */
    protected int deleteImpl(int[] rows, int off, int len, long[] rval) throws IOException {
        if (rows == null || rval == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > rows.length - off || len > rval.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }
        // A single row is handled by the simpler per-row delete.
        if (len == 1) {
            rval[off] = deleteImpl(rows[off]);
            return 1;
        }
        try {
            final int end = off + len;
            for (int i = off; i < end; i++) {
                tmpMap.put(rows[i], i);
            }
            int[] tmp = new int[len];
            System.arraycopy(rows, off, tmp, 0, len);
            // The rows are processed in ascending order, so a single forward pass over the file
            // can both remove them and compact the entries.
            Arrays.sort(tmp);

            in.free();
            FileChannel channel = getChannel();
            long pos = getRowIndexPos(tmp[0]);
            ByteBuffer buf = ByteBuffer.allocateDirect(4);

            channel.read(buf, pos);
            buf.flip();
            long v = buf.getInt() & 0xffffffffL;
            rval[tmpMap.remove(tmp[0])] = v;

            // delta is the number of bytes removed so far. Each surviving entry is written back by
            // delta bytes, which closes every gap in one pass.
            int delta = 4;
            int index = 1;
            long npos = getRowIndexPos(tmp[index]);
            this.len--;

            pos += 4;
            for (; pos < channel.size(); pos += 4) {
                buf.clear();
                channel.read(buf, pos);
                buf.flip();

                if (pos == npos) {  // remove the value
                    v = buf.getInt() & 0xffffffffL;
                    rval[tmpMap.remove(tmp[index])] = v;
                    delta += 4;
                    index++;
                    if (index < tmp.length) {  // may be we are out of bounds
                        npos = getRowIndexPos(tmp[index]);
                    } else {
                        // Position 0 is the header, and the loop only visits positions after the
                        // first deleted entry, so pos never equals 0 again. No further entry is
                        // then treated as deleted.
                        npos = 0;  // no more rows to remove
                    }
                    this.len--;
                } else {
                    channel.write(buf, pos - delta);
                }
            }
            // After the loop, pos is at the old end of the file. Cutting delta bytes drops one
            // slot for each removed entry.
            channel.truncate(pos - delta);
            // tmpMap.remove takes out each deleted row, so the rows left in the map are the ones
            // not removed. The difference is the number of rows actually deleted.
            return len - tmpMap.size();
        } finally {
            tmpMap.clear();
        }
    }

    protected int deleteImpl(long[] rows, int off, int len, long[] rval) throws IOException {
        if (rows == null || rval == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > rows.length - off || len > rval.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }
        if (len == 1) {
            rval[off] = deleteImpl((int) rows[off]);
            return 1;
        }
        try {
            final int end = off + len;
            for (int i = off; i < end; i++) {
                // Row numbers are narrowed to int, the same type the other row-based methods use.
                tmpMap.put((int) rows[i], i);
            }
            int[] tmp = new int[len];
            for (int i = 0; i < len; i++) {
                tmp[i] = (int) rows[off + i];
            }
            Arrays.sort(tmp);

            in.free();
            FileChannel channel = getChannel();
            long pos = getRowIndexPos(tmp[0]);
            ByteBuffer buf = ByteBuffer.allocateDirect(4);

            channel.read(buf, pos);
            buf.flip();
            long v = buf.getInt() & 0xffffffffL;
            rval[tmpMap.remove(tmp[0])] = v;

            int delta = 4;
            int index = 1;
            long npos = getRowIndexPos(tmp[index]);
            this.len--;

            pos += 4;
            for (; pos < channel.size(); pos += 4) {
                buf.clear();
                channel.read(buf, pos);
                buf.flip();

                if (pos == npos) {  // remove the value
                    v = buf.getInt() & 0xffffffffL;
                    rval[tmpMap.remove(tmp[index])] = v;
                    delta += 4;
                    index++;
                    if (index < tmp.length) {  // may be we are out of bounds
                        npos = getRowIndexPos(tmp[index]);
                    } else {
                        npos = 0;  // no more rows to remove
                    }
                    this.len--;
                } else {
                    channel.write(buf, pos - delta);
                }
            }
            channel.truncate(pos - delta);
            return len - tmpMap.size();
        } finally {
            tmpMap.clear();
        }
    }

    // Deletes len consecutive rows beginning at start, returning their values in rval
    protected int deleteImpl(int start, int off, int len, long[] rval) throws IOException {
        if (rval == null) {
            throw new NullPointerException();
        }
        if (start < 0 || off < 0 || len < 0 || len > rval.length - off) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return 0;
        }
        if (len == 1) {
            rval[off] = deleteImpl(start);
            return 1;
        }

        in.free();
        FileChannel channel = getChannel();
        long pos = getRowIndexPos(start);
        // The block of `len` entries to delete is read into one buffer. The tail of the file is
        // then moved back by delta bytes, one block at a time.
        int delta = len * 4;
        ByteBuffer buf = ByteBuffer.allocateDirect(delta);

        channel.read(buf, pos);
        buf.flip();

        for (int i = 0; i < len; i++) {
            rval[off + i] = buf.getInt() & 0xffffffffL;
        }

        pos = pos + delta;
        for (; pos < channel.size(); pos += delta) {
            buf.clear();
            channel.read(buf, pos);
            buf.flip();

            channel.write(buf, pos - delta);
        }
        pos = Math.max(pos - delta, getRowIndexPos(start) + delta - 4);
        buf = ByteBuffer.allocate(4);
        for (pos += 4; pos < channel.size(); pos += 4) {
            buf.clear();
            channel.read(buf, pos);

            buf.flip();
            channel.write(buf, pos - delta);
        }

        channel.truncate(pos - delta);
        this.len -= len;
        return len;
    }

    /**
     * Reopens the index and truncates it to zero length.
     */
    protected void resetImpl() throws IOException {
        // Reopening re-runs openImpl, which makes a fresh stream. The file is then emptied, header
        // included, so the entry count is set straight to 0 rather than recomputed.
        close();
        open();
        getChannel().truncate(0);
        len = 0;
    }

}

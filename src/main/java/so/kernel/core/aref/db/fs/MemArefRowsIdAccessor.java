/*
 * Buffers row-id-to-position entries for ids past the end of the table's underlying id accessor
 * from getRowsIdAccessor(false). Ids below that accessor's size are delegated, and ids from it
 * upward index a fixed long array of BUF_SIZE slots. Batch reads and updates split the requested
 * ids into runs, so that underlying ids go out in as few calls as possible. flush checks the
 * buffered positions against the temporary positions reported by MemArefRowsDataAccessor.flush,
 * appends the matching new positions to the given accessor and empties the buffer. The data
 * accessor must therefore be flushed first and its result passed in.
 */
package so.kernel.core.aref.db.fs;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.util.HashMapLong;

/**
 * The access to change in memory
 */
public class MemArefRowsIdAccessor extends AbstractArefMemIOAccessor implements ArefRowsIdAccessor {

    /**
     * buf[i] holds the position for row id firstIndex + i; only the first len slots are valid.
     */
    private final long[] buf;
    private int len = 0;

    /**
     * Scratch map from row id to its index in the npos argument, filled and cleared within one
     * batch update call.
     */
    protected final HashMapLong<Integer> tmpMap = new HashMapLong();

    public MemArefRowsIdAccessor(FSTableAccessable table) {
        super(table);
        buf = new long[MemArefRowsDataAccessor.BUF_SIZE];
    }

    /**
     * Row ids below this value belong to the underlying accessor; since it is that accessor's
     * current size, the id that maps to buf[0] moves when that accessor grows.
     */
    private int getFirstIndex() throws IOException {
        return getTable().getRowsIdAccessor(false).size();
    }

    @Override
    public int size() throws IOException {
        return len + getTable().getRowsIdAccessor(false).size();
    }

    @Override
    public long get(int rowId) throws IOException {
        int fi = getFirstIndex();
        if (rowId < fi) {
            return getTable().getRowsIdAccessor(false).get(rowId);
        } else {
            int index = rowId - fi;
            if (index >= len) {
                throw new EOFException("Index is bigger: " + rowId + " len=" + (fi + len));
            }
            return buf[index];
        }
    }

    @Override
    public long[] get(int[] rowIds) throws IOException {
        long[] rval = new long[rowIds.length];
        get(rowIds, 0, rowIds.length, rval, 0);
        return rval;
    }

    @Override
    public long[] get(int start, int len) throws IOException {
        long[] rval = new long[len];
        get(start, rval, 0, len);
        return rval;
    }

    @Override
    public int get(int[] rowIds, long[] pos) throws IOException {
        return get(rowIds, 0, rowIds.length, pos, 0);
    }

    @Override
    public int get(int[] rowIds, int off, int len, long[] pos, int poff) throws IOException {
        if (rowIds == null || pos == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > rowIds.length - off || poff < 0 || len > pos.length - poff) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        ArefRowsIdAccessor rid = null;
        int fi = getFirstIndex();
        int start = off;
        int to = start + len;
        while (start < to) {
            int end = -1;
            for (int i = start; (end <= start) && (i < to); i++) {
                if (rowIds[i] >= fi) {
                    int index = rowIds[i] - fi;
                    if (index >= this.len) {
                        throw new EOFException("Index is bigger: " + rowIds[i] + " len=" + (fi + this.len));
                    }
                    pos[poff + i - off] = buf[index];
                    if (i == start) {
                        start++;
                    } else {
                        end = i;
                    }
                }
            }
            // no further in-memory id: the rest is read from the underlying accessor
            if (end < 0) {
                end = to;
            }
            if (end > start) {
                if (rid == null) {
                    rid = getTable().getRowsIdAccessor(false);
                }
                rid.get(rowIds, start, end - start, pos, poff + start - off);
                // end + 1 skips the in-memory id at end, which the scan already copied.
                start = end + 1;
            }
        }
        return len;
    }

    @Override
    public int get(int start, long[] pos) throws IOException {
        return get(start, pos, 0, pos.length);
    }

    @Override
    public int get(int start, long[] pos, int off, int len) throws IOException {
        if (pos == null) {
            throw new NullPointerException();
        } else if ((start < 0) || (off < 0) || (len < 0) || (len > pos.length - off)) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int rval = len;
        int fi = getFirstIndex();
        int end = start + len;
        if (end <= fi) {
            ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
            return rid.get(start, pos, off, len);
        }
        if (start < fi) {
            int l = fi - start;
            ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
            rid.get(start, pos, off, l);
            off += l;
            start = fi;
            len -= l;
        }
        if (start - fi + len > this.len) {
            throw new EOFException("Index is bigger: " + start + " len=" + (fi + this.len));
        }
        System.arraycopy(buf, start - fi, pos, off, len);
        return rval;
    }

    @Override
    public int add(long pos) throws IOException {
        int rval = size();
        buf[len] = pos;
        len++;
        return rval;
    }

    @Override
    public int add(long[] pos) throws IOException {
        int rval = size();
        System.arraycopy(pos, 0, buf, len, pos.length);
        len += pos.length;
        return rval;
    }

    @Override
    public void addAll(ArefRowsIdAccessor src, long pad) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void update(int rowId, long npos) throws IOException {
        int fi = getFirstIndex();
        if (rowId < fi) {
            ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
            rid.update(rowId, npos);
        } else {
            int index = rowId - fi;
            if (index >= len) {
                throw new EOFException("Index is bigger: " + rowId + " len=" + (fi + len));
            }
            buf[index] = npos;
        }
    }

    @Override
    public void update(int[] rowId, long[] npos) throws IOException {
        update(rowId, 0, rowId.length, npos, 0);
    }

    @Override
    public void update(int[] rowIds, int off, int len, long[] npos, int noff) throws IOException {
        if (rowIds == null || npos == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > rowIds.length - off || noff < 0 || len > npos.length - noff) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        } else if (len == 1) {
            update(rowIds[off], npos[noff]);
            return;
        }
        try {
            boolean b = false;
            int fi = getFirstIndex();
            int end = off + len;
            for (int i = off; i < end; i++) {
                if (rowIds[i] == fi) {
                    b = true;
                }
                tmpMap.put(rowIds[i], noff + i - off);
            }
            // b records whether fi is among the requested ids; if not, fi is appended as a
            // sentinel so that the sorted array always contains it.
            int[] tmp = new int[b ? len : len + 1];
            System.arraycopy(rowIds, off, tmp, 0, len);
            if (!b) {
                tmp[len] = fi;
            }
            Arrays.sort(tmp);
            int spos = 0;
            // fi being the largest sorted value means no requested id lies above it, so every
            // other id goes to the underlying accessor.
            if (tmp[tmp.length - 1] == fi) {
                ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
                if (!b) {
                    rid.update(rowIds, off, len, npos, noff);
                } else {
                    long[] lnpos = new long[len - 1];
                    for (int i = 0; i < len - 1; i++) {
                        lnpos[i] = npos[tmpMap.get(tmp[i])];
                    }
                    rid.update(tmp, 0, len - 1, lnpos, 0);
                    buf[0] = npos[tmpMap.get(fi)];
                }
                return;
            }
            // The slot binarySearch finds for fi equals the number of ids below it, because
            // sorting puts them first.
            if (tmp[0] != fi) {
                spos = Arrays.binarySearch(tmp, fi);
                ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
                long[] lnpos = new long[spos];
                for (int i = 0; i < spos; i++) {
                    lnpos[i] = npos[tmpMap.get(tmp[i])];
                }
                rid.update(tmp, 0, spos, lnpos, 0);
            }
            // When fi is only the sentinel, its slot is skipped, so spos points at the first
            // requested in-memory id.
            if (!b) {
                spos++;
            }
            int s = tmp[spos] - fi;
            int delta = 1;
            buf[s] = npos[tmpMap.get(tmp[spos])];
            spos++;
            s++;
            int ns = spos < tmp.length ? tmp[spos] - fi : -1;
            // Walks buf upward from that id and writes each slot whose index matches the next
            // sorted id, then advances to the following id.
            while (s < this.len) {
                if (s == ns) {
                    buf[s] = npos[tmpMap.get(tmp[spos])];
                    spos++;
                    if(spos < tmp.length) ns = tmp[spos] - fi;
                    delta++;
                }
                s++;
            }
        } finally {
            tmpMap.clear();
        }
    }

    @Override
    public void replaceAll(long[] poss) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void replaceAllSeq(int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void reset() throws IOException {
        len = 0;
        ArefRowsIdAccessor rid = getTable().getRowsIdAccessor(false);
        rid.reset();
    }

    /**
     * pos is the result of MemArefRowsDataAccessor.flush: pos[0] must match buf slot for slot,
     * because each buffered id was recorded with its row's temporary position, and pos[1] holds
     * the new positions appended to rid. A mismatch throws before rid is touched, which leaves the
     * buffer intact.
     */
    void flush(ArefRowsIdAccessor rid, long[][] pos) throws IOException {
        if (pos[0].length != len && pos[1].length != len) {
            throw new IllegalArgumentException("Lenght is different");
        }
        for (int i = 0; i < len; i++) {
            if (buf[i] != pos[0][i]) {
                throw new IllegalStateException("Different possion");
            }
        }
        rid.add(pos[1]);
        len = 0;
    }

}

/*
 * Presents one logical rows index made of the table's stored rows index followed by an in-memory
 * buffer of row ids. A position below the stored size (the first index) is served by the stored
 * accessor, and a position at or above it maps to buf[position - first index]. Every add method
 * writes only to the buffer, while reads, deletes and updates are split between the two parts.
 * flush moves the buffer's contents into a given accessor and empties it. The first index is
 * re-read from the stored accessor on each call, so resizing the stored part shifts every buffered
 * position.
 */
package so.kernel.core.aref.db.fs;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.util.HashMapLong;

public class MemArefRowsIndexAccessor extends AbstractArefMemIOAccessor implements ArefRowsIndexAccessor {

    /**
     * Buffered row ids in logical order; the capacity is fixed at 5000 entries and the array is
     * never grown.
     */
    private final int[] buf = new int[5000];
    /**
     * Number of valid entries at the start of buf; slots at or past it hold stale values.
     */
    private int len = 0;
    /**
     * Scratch map for the batch delete and update: it maps each requested position to where its
     * result or new value sits in the caller's array, and it is cleared in a finally block so each
     * call starts empty. Calls on one instance must therefore not overlap.
     */
    protected final HashMapLong<Integer> tmpMap = new HashMapLong();

    public MemArefRowsIndexAccessor(FSTableAccessable table) {
        super(table);
    }

    /**
     * Logical position of buf[0], equal to the current size of the stored rows index.
     */
    private int getFirstIndex() throws IOException {
        return getTable().getRowsIndexAccessor(false).size();
    }

    @Override
    public int size() throws IOException {
        return this.len + getTable().getRowsIndexAccessor(false).size();
    }

    /**
     * Example: stored size 10 and len 3 give valid ids 0 to 12; id 11 returns buf[1] and id 13
     * throws EOFException.
     */
    @Override
    public int get(int id) throws IOException {
        int fi = getFirstIndex();
        if (id < fi) {
            return getTable().getRowsIndexAccessor(false).get(id);
        }
        int index = id - fi;
        if (index >= this.len) {
            throw new EOFException("Index is bigger: " + id + " len=" + (fi + len));
        }
        return buf[index];
    }

    @Override
    public int[] get(int[] ids) throws IOException {
        int[] rval = new int[ids.length];
        get(ids, 0, ids.length, rval, 0);
        return rval;
    }

    @Override
    public int[] get(int start, int len) throws IOException {
        int[] rval = new int[len];
        get(start, rval, 0, len);
        return rval;
    }

    @Override
    public int get(int[] ids, int[] rowsId) throws IOException {
        return get(ids, 0, ids.length, rowsId, 0);
    }

    /**
     * Fills rowIds in request order by cutting ids into runs. Buffered ids are answered directly
     * as the scan meets them, and each maximal run of stored ids between them is fetched with one
     * call to the stored accessor, which is looked up lazily and at most once per call.
     */
    @Override
    public int get(int[] ids, int off, int len, int[] rowIds, int poff) throws IOException {
        if (ids == null || rowIds == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > ids.length - off || poff < 0 || len > rowIds.length - poff) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        ArefRowsIndexAccessor ri = null;
        int fi = getFirstIndex();
        int start = off;
        int to = start + len;
        while (start < to) {
            int end = -1;
            // Scans forward until it meets a buffered id after start; leading buffered ids only
            // advance start, so a stored run never begins with one.
            for (int i = start; end <= start && i < to; i++) {
                if (ids[i] >= fi) {
                    int index = ids[i] - fi;
                    if (index >= this.len) {
                        throw new EOFException("Index is bigger: " + ids[i] + " len=" + (fi + this.len));
                    }
                    rowIds[poff + i - off] = buf[index];
                    if (i == start) {
                        start++;
                    } else {
                        end = i;
                    }
                }
            }
            if (end < 0) {
                // the remaining ids are all stored ones
                end = to;
            }
            // Example: first index 10 and ids [12, 3, 4, 11, 5]: position 0 comes from buf[2],
            // positions 1 and 2 are fetched as one stored run, position 3 comes from buf[1], and
            // position 4 is fetched as a final run.
            if (end > start) {
                if (ri == null) {
                    ri = getTable().getRowsIndexAccessor(false);
                }
                ri.get(ids, start, end - start, rowIds, poff + start - off);
                // Skips the buffered id at end, which the scan has already filled.
                start = end + 1;
            }
        }
        return len;
    }

    @Override
    public int get(int start, int[] rowIds) throws IOException {
        return get(start, rowIds, 0, rowIds.length);
    }

    /**
     * Copies a contiguous range. A range lying entirely in the stored part is delegated; a range
     * that straddles the first index is split into a stored head of fi - start entries and a
     * buffered tail copied straight from buf.
     */
    @Override
    public int get(int start, int[] rowIds, int off, int len) throws IOException {
        if (rowIds == null) {
            throw new NullPointerException();
        }
        if (start < 0 || off < 0 || len < 0 || len > rowIds.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int rval = len;
        int fi = getFirstIndex();
        int end = start + len;
        if (end <= fi) {
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            return ri.get(start, rowIds, off, len);
        }
        if (start < fi) {
            int l = fi - start;
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            ri.get(start, rowIds, off, l);
            off += l;
            start = fi;
            len -= l;
        }
        if (start - fi + len > this.len) {
            throw new EOFException("Index is bigger: " + start + " len=" + (fi + len));
        }
        System.arraycopy(buf, start - fi, rowIds, off, len);
        return rval;
    }

    /**
     * Searches the buffer before the stored part, so a row id present in both reports its buffered
     * position (buffer offset plus stored size); otherwise the stored accessor's result is
     * returned as is.
     */
    @Override
    public int indexOf(int rowId) throws IOException {
        for (int i = 0; i < len; i++) {
            if (buf[i] == rowId) {
                return i + getTable().getRowsIndexAccessor(false).size();
            }
        }
        return getTable().getRowsIndexAccessor(false).indexOf(rowId);
    }

    /**
     * Returns the logical position the new id takes, which is the size before appending.
     */
    @Override
    public int add(int rowId) throws IOException {
        int rval = size();
        buf[len] = rowId;
        len++;
        return rval;
    }

    @Override
    public int add(int[] rowIds) throws IOException {
        int rval = size();
        System.arraycopy(rowIds, 0, buf, len, rowIds.length);
        len += rowIds.length;
        return rval;
    }

    /**
     * Appends rowIds[off..off+len) and returns the position of the first appended id; an empty
     * range returns 0 rather than the current size.
     */
    @Override
    public int add(int[] rowIds, int off, int len) throws IOException {
        if (rowIds == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > rowIds.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int rval = size();
        System.arraycopy(rowIds, off, buf, this.len, len);
        this.len += len;
        return rval;
    }

    @Override
    public void addSeq(int frid, int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Removes one position and returns its row id. A buffered entry is removed by shifting the
     * later entries left by one, so every later position drops by one.
     */
    @Override
    public int delete(int id) throws IOException {
        int fi = getFirstIndex();
        if (id < fi) {
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            return ri.delete(id);
        }
        int index = id - fi;
        if (index >= len) {
            throw new EOFException("Index is bigger: " + id + " len=" + (fi + len));
        }
        int rval = buf[index];
        if (index == (len - 1)) {
            len--;
        } else {
            System.arraycopy(buf, index + 1, buf, index, len - index - 1);
            len--;
        }
        return rval;
    }

    @Override
    public int[] delete(int[] ids) throws IOException {
        int[] rval = new int[ids.length];
        delete(ids, 0, ids.length, rval, 0);
        return rval;
    }

    @Override
    public int[] delete(int start, int len) throws IOException {
        int[] rval = new int[len];
        delete(start, rval, 0, len);
        return rval;
    }

    @Override
    public int delete(int[] ids, int[] rowIds) throws IOException {
        return delete(ids, 0, ids.length, rowIds, 0);
    }

    /**
     * Deletes several positions at once and writes each removed row id to rowIds at the offset its
     * position had in ids. The ids are sorted together with the first index fi, which is added as
     * a sentinel when not requested, so that fi splits stored ids from buffered ones. Stored ids
     * are deleted through the stored accessor first, and then the buffer is compacted in one pass.
     */
    @Override
    public int delete(int[] ids, int off, int len, int[] rowIds, int poff) throws IOException {
        if (ids == null || rowIds == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > ids.length - off || poff < 0 || len > rowIds.length - poff) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (len == 1) {
            rowIds[poff] = this.delete(ids[off]);
            return 1;
        }
        try {
            boolean b = false;
            // fi is read once, before any stored deletion. Buffered offsets below are computed
            // against it because deleting stored entries shrinks the stored size but leaves buffer
            // offsets unchanged.
            int fi = getFirstIndex();
            //put index to write into map
            int end = off + len;
            for (int i = off; i < end; i++) {
                if (ids[i] == fi) {
                    b = true;
                }
                tmpMap.put(ids[i], i - off);
            }
            // The sentinel guarantees that fi is in tmp, so the binary search below always finds
            // it.
            int[] tmp = new int[b ? len : len + 1];
            System.arraycopy(ids, off, tmp, 0, len);
            if (!b) {
                tmp[len] = fi;
            }
            Arrays.sort(tmp);//next sort ids
            int spos = 0;
            // When fi is the largest value, no requested id lies past the first buffered entry.
            // Either all ids are stored and the call is delegated whole, or fi itself is the only
            // buffered id.
            if (tmp[tmp.length - 1] == fi) {
                ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
                if (!b) {
                    return ri.delete(ids, off, len, rowIds, poff);
                }
                int[] lids = new int[len - 1];
                ri.delete(tmp, 0, len - 1, lids, 0);
                for (int i = 0; i < len - 1; i++) {
                    int pos = tmpMap.get(tmp[i]);
                    rowIds[poff + pos] = lids[i];
                }
                int pos = tmpMap.get(fi);
                // After the stored part has lost len - 1 entries, the first buffered entry sits at
                // logical position fi - (len - 1), which the single-id delete maps back to buf[0].
                // Example: fi 10 and ids [2, 5, 10] make it position 8.
                rowIds[poff + pos] = this.delete(fi - (len - 1));
                return len + 1;
            }
            if (tmp[0] != fi) {
                // spos is the number of requested stored ids, since every value sorted before fi
                // is below it.
                spos = Arrays.binarySearch(tmp, fi);
                ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
                int[] lids = new int[spos];
                ri.delete(tmp, 0, spos, lids, 0);
                for (int i = 0; i < spos; i++) {
                    int pos = tmpMap.get(tmp[i]);
                    rowIds[poff + pos] = lids[i];
                }
            }
            // Steps over the sentinel so that spos points at the first requested buffered id.
            if (!b) {
                spos++;
            }
            int s = tmp[spos] - fi;
            // delta counts the buffered entries removed so far; each kept entry moves left by that
            // amount.
            int delta = 1;
            rowIds[poff + tmpMap.get(tmp[spos])] = buf[s];
            spos++;
            s++;
            int ns = spos < tmp.length ? tmp[spos] - fi : -1;
            // Example: buffer [a,b,c,d,e], fi 10 and ids [11,13]: b and d are returned, c and e
            // shift left, and the buffer becomes [a,c,e] with len 3.
            while (s < this.len) {
                if (s == ns) {
                    rowIds[poff + tmpMap.get(tmp[spos])] = buf[s];
                    spos++;
                    if (spos < tmp.length) {
                        ns = tmp[spos] - fi;
                    }
                    delta++;
                    s++;
                    continue;
                }
                buf[s - delta] = buf[s];
                s++;
            }
            this.len -= delta;
        } finally {
            tmpMap.clear();
        }
        return len;
    }

    /**
     * Deletes a contiguous range and copies the removed row ids into rowIds. A range straddling fi
     * first deletes fi - start stored entries, then works on buffer offsets computed against the
     * fi read before that deletion.
     */
    @Override
    public int delete(int start, int[] rowIds, int off, int len) throws IOException {
        if (rowIds == null) {
            throw new NullPointerException();
        }
        if (start < 0 || off < 0 || len < 0 || len > rowIds.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (len == 1) {
            rowIds[off] = this.delete(start);
            return 1;
        }
        int end = start + len;
        int fi = getFirstIndex();
        if (end <= fi) {
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            return ri.delete(start, rowIds, off, len);
        }
        if (start < fi) {
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            int l = fi - start;
            ri.delete(start, rowIds, off, l);
            start += l;
            off += l;
            len -= l;
        }

        end -= fi;
        start -= fi;

        // A range starting beyond the buffered entries removes nothing from the buffer.
        if (start > this.len) {
            return len;
        }
        // Copies only entries that exist. A range reaching the buffer's end just truncates len to
        // start; otherwise the tail is shifted down. Example: len 5 and offsets 1 to 3 remove two
        // entries, move buf[3..5) to buf[1..3) and leave len 3.
        System.arraycopy(buf, start, rowIds, off, Math.min(end, this.len) - start);
        if (end >= this.len) {
            this.len = start;
        } else {
            System.arraycopy(buf, end, buf, start, this.len - end);
            this.len -= len;
        }
        return len;
    }

    @Override
    public void update(int id, int nRowId) throws IOException {
        int fi = getFirstIndex();
        if (id < fi) {
            ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
            ri.update(id, nRowId);
            return;
        }
        int index = id - fi;
        if (index >= len) {
            throw new EOFException("Index is bigger: " + id + " len=" + (fi + len));
        }
        buf[index] = nRowId;
    }

    @Override
    public void update(int[] id, int[] nRowId) throws IOException {
        update(id, 0, id.length, nRowId, 0);
    }

    /**
     * Uses the same sorted split as the batch delete, but tmpMap holds absolute offsets into
     * nRowId (noff already added) and no entry moves, since updates keep every position. Buffered
     * entries are overwritten as their offsets come up while walking the buffer.
     */
    @Override
    public void update(int[] ids, int off, int len, int[] nRowId, int noff) throws IOException {
        if (ids == null || nRowId == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || len > ids.length - off || noff < 0 || len > nRowId.length - noff) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        if (len == 1) {
            this.update(ids[off], nRowId[noff]);
            return;
        }
        try {
            boolean b = false;
            int fi = getFirstIndex();
            //put index to write into map
            int end = off + len;
            for (int i = off; i < end; i++) {
                if (ids[i] == fi) {
                    b = true;
                }
                tmpMap.put(ids[i], noff + i - off);
            }
            int[] tmp = new int[b ? len : len + 1];
            System.arraycopy(ids, off, tmp, 0, len);
            if (!b) {
                tmp[len] = fi;
            }
            Arrays.sort(tmp);//next sort ids
            int spos = 0;
            if (tmp[tmp.length - 1] == fi) {
                ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
                if (!b) {
                    ri.update(ids, off, len, nRowId, noff);
                    return;
                }
                int[] lnpos = new int[len - 1];
                for (int i = 0; i < len - 1; i++) {
                    lnpos[i] = nRowId[tmpMap.get(tmp[i])];
                }
                ri.update(tmp, 0, len - 1, lnpos, 0);
                // fi is the only requested buffered id here, and it always maps to buf[0].
                buf[0] = nRowId[tmpMap.get(fi)];
                return;
            }
            if (tmp[0] != fi) {
                spos = Arrays.binarySearch(tmp, fi);
                ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
                int[] lnpos = new int[spos];
                for (int i = 0; i < spos; i++) {
                    lnpos[i] = nRowId[tmpMap.get(tmp[i])];
                }
                ri.update(tmp, 0, spos, lnpos, 0);
            }
            if (!b) {
                spos++;
            }
            int s = tmp[spos] - fi;
            int delta = 1;
            buf[s] = nRowId[tmpMap.get(tmp[spos])];
            spos++;
            s++;
            int ns = spos < tmp.length ? tmp[spos] - fi : -1;
            while (s < this.len) {
                if (s == ns) {
                    buf[s] = nRowId[tmpMap.get(tmp[spos])];
                    spos++;
                    if (spos < tmp.length) {
                        ns = tmp[spos] - fi;
                    }
                    delta++;
                }
                s++;
            }
        } finally {
            tmpMap.clear();
        }
    }

    @Override
    public void replaceAll(int[] rowIds) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void replaceAllSeq(int len) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Empties the buffer and also resets the stored rows index.
     */
    @Override
    public void reset() throws IOException {
        this.len = 0;
        ArefRowsIndexAccessor ri = getTable().getRowsIndexAccessor(false);
        ri.reset();
    }

    /**
     * Appends the buffered ids to ri in their current order, then empties the buffer.
     */
    void flush(ArefRowsIndexAccessor ri) throws IOException {
        ri.add(buf, 0, len);
        len = 0;
    }
}

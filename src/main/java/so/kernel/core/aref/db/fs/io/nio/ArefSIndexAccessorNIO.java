/*
 * Stores a sort-column index as a file holding a 4-byte magic tag, an int entry count and then
 * that many int row ids, while an in-memory B-tree wrapper answers lookups, range queries and
 * edits. On open, the stored ids are streamed into the tree through a one-pass iterator. Adds,
 * deletes and copies change only the tree and the in-memory count, and flush later rewrites the
 * header and ids in the tree's iteration order. replaceAll and reset write the file directly and
 * then rebuild the tree, so file and tree agree after either call.
 */
package so.kernel.core.aref.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.Row;
import so.aref.TableRow;
import so.kernel.core.aref.db.fs.AbstractBTree;
import so.kernel.core.aref.db.fs.BTreeArefSIndexAccessor;
import so.kernel.core.aref.db.fs.FSBTree;
import so.kernel.core.aref.db.fs.FSTableAccessable;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.kernel.core.db.fs.io.nio.NOStream;

public class ArefSIndexAccessorNIO extends AbstractNIOAccessor implements
        ArefSIndexAccessor {

    /**
     * The tag occupies offsets 0 to 3, and the entry count follows at offset 4.
     */
    private static final byte[] MAGIC = new byte[]{'S', 'O', 0, 3};
    /**
     * The header is 8 bytes, so the first row id sits at offset 8.
     */
    private static final int PREF_LEN = MAGIC.length + 4; // MAGIC + row count
    /**
     * replaceAll writes ids in chunks of at most 256 ints (1024 bytes) rather than one buffer
     * sized for the whole array.
     */
    private static final int ROWS_IN_BUF = 256;
    private final BTreeArefSIndexAccessor tree;
    protected NIStream in;
    /**
     * This is the in-memory entry count; add and delete change it without touching the file header
     * until flush or replaceAll writes it.
     */
    private int count;
    private final int scolumn;

    public ArefSIndexAccessorNIO(File dir, FSTableAccessable table, int scolumn, ArefRowsDataAccessor rd, ArefRowsIdAccessor rid) {
        super(new File(dir, table.getSIndex(scolumn)));
        this.scolumn = scolumn;
        FSBTree tree = new FSBTree(scolumn, rd, rid);
        this.tree = new BTreeArefSIndexAccessor(scolumn, tree);
    }

    /**
     * Adds incCount to count and stores the new total at offset 4; a negative value shrinks it, so
     * passing -count zeroes it. The positional write leaves the channel position unchanged.
     */
    private void setRowFinish(int incCount) throws IOException {
        int pos = MAGIC.length;

        count += incCount;


        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.putInt(count);


        buf.flip();

        getChannel().write(buf, pos);
    }

    @Override
    protected void openImpl() throws IOException {
        super.openImpl();
        in = new NIStream(getChannel());

        // A file shorter than the header, such as a freshly created one, gets a new header with
        // count 0 and an empty tree instead of a magic check.
        if (in.length() < PREF_LEN) {
            reset();
            return;
        }
        in.setPosition(0);

        boolean ok = true;
        // The loop stops at the first mismatching byte, and any mismatch rejects the file.
        for (int i = 0; ok & i < MAGIC.length; i++) {
            ok = in.get() == MAGIC[i];
        }
        if (!ok) {
            throw new IOException("Wrong magic of data file");
        }
        // After the 4 magic bytes and this int, the stream sits at offset 8, where next() begins
        // reading ids sequentially.
        count = in.getInt();

        getChannel();

        // This is a single-pass cursor over the stored ids: cursor starts at -1, and each next()
        // reads the following int from the stream and remembers it for current().
        AbstractBTree.IntIterator it = new AbstractBTree.IntIterator() {
            private int cursor = -1;
            private int lNext;

            @Override
            public int size() {
                return count;
            }

            @Override
            public int cursor() {
                return cursor;
            }

            @Override
            public int next() {
                cursor++;
                // This stops the tree from reading past the count given in the header, even if the
                // file holds more bytes.
                if (cursor >= count) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                int val;
                try {
                    val = in.readInt();
                } catch (IOException ex) {
                    Logger.getLogger(ArefSIndexAccessorNIO.class.getName()).log(Level.SEVERE, null, ex);
                    // next() cannot throw a checked exception, so read failures are logged and
                    // rethrown unchecked.
                    throw new IllegalStateException(ex);
                }
                lNext = val;
                return lNext;
            }

            @Override
            public int current() {
                if (cursor < 0 || cursor >= count) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                return lNext;
            }
        };
        tree.initialize(it);
    }

    @Override
    protected void closeImpl() throws IOException {
        in = null;
        super.closeImpl();
    }

    /**
     * Each id is 4 bytes after the 8-byte header; for example, row 3 gives 3<<2 = 12, plus 8, so
     * offset 20.
     */
    protected long getRowIndexPos(int row) {
        long pos = (row & 0xFFFFFFFF);
        pos <<= 2;
        pos += PREF_LEN;
        return pos;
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

    @Override
    public int add(Row row, int rowId) throws IOException {
        tree.add(row, rowId);
        // Returns the count as it was before this add; for example, with 5 entries it returns 5
        // and count becomes 6. The file is unchanged until flush.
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

    @Override
    public int delete(int rowId) throws IOException {
        int sid = tree.delete(rowId);
        // A negative result from the tree means no entry was removed, so count stays as it was.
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
        // The read stream is freed before the file is zeroed, truncated and rewritten.
        in.free();
        setRowFinish(-count);
        FileChannel ch = getChannel();
        ch.truncate(PREF_LEN);

        // For an empty array, the file is left as a header with count 0, and the tree is emptied
        // to match.
        if (rowIds.length == 0) {
            tree.replaceAll(rowIds);
            return;
        }

        // The buffer holds min(length, 256) ints; for 600 ids it is 1024 bytes, written as 256,
        // 256 and then the final 88 ids after the loop.
        ByteBuffer buf = ByteBuffer.allocateDirect(rowIds.length < ROWS_IN_BUF ? 4 * rowIds.length : 4 * ROWS_IN_BUF);

        ch.position(PREF_LEN);
        for (int i = 0; i < rowIds.length; i++) {
            // A full buffer is written out before the next id is added, so it never overflows.
            if (!buf.hasRemaining()) {
                buf.flip();
                ch.write(buf);
                buf.clear();
            }
            buf.putInt(rowIds[i]);
        }
        buf.flip();
        if (buf.hasRemaining()) {
            ch.write(buf);
        }
        // The header count is written only after all ids are on disk; until then it reads 0.
        setRowFinish(rowIds.length);
        tree.replaceAll(rowIds);
        count = rowIds.length;
    }

    @Override
    public void reset() throws IOException {
        FileChannel ch = getChannel();
        count = 0;
        // The header is rewritten at offset 0, and truncation then drops every stored id.
        NOStream out = new NOStream(ch, 0l);
        out.write(MAGIC);
        out.writeInt(0);
        out.close();
        ch.truncate(PREF_LEN);
        tree.reset();
    }

    @Override
    public void load(FSBTree tree) throws IOException {
        this.tree.load(tree);
    }

    @Override
    public void remove() throws IOException {
        super.remove();
        this.tree.remove();
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src) throws IOException {
        // The null cast to Map picks the overload that takes a substitution map, where null means
        // a plain copy.
        this.copyFrom(src, (Map) null);
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, Map<Integer, Integer> subs) throws IOException {
        // An NIO source is unwrapped to its tree, so only tree-backed sources are accepted.
        if (src instanceof ArefSIndexAccessorNIO) {
            src = ((ArefSIndexAccessorNIO) src).tree;
        }
        if (src instanceof BTreeArefSIndexAccessor) {
            if (subs == null) {
                tree.copyFrom(src);
            } else {
                tree.copyFrom(src, subs);
            }
            // count is resynced from the tree because the copy replaces the tree's contents.
            count = tree.size();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void copyFrom(ArefSIndexAccessor src, int frid, int len) throws IOException {
        if (src instanceof ArefSIndexAccessorNIO) {
            src = ((ArefSIndexAccessorNIO) src).tree;
        }
        if (src instanceof BTreeArefSIndexAccessor) {
            tree.copyFrom(src, frid, len);
            count = tree.size();
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void flush() throws IOException {
        // The header count comes from the tree's size, and exactly that many ids are taken from
        // its iterator, written from offset 0 in iteration order.
        AbstractBTree.IntIterator it = tree.iterator();
        in.free();
        NOStream out = new NOStream(getChannel(), 0l);
        out.putBytes(MAGIC);

        int size = tree.size();
        out.putInt(size);

        for (int i = 0; i < size; i++) {
            int rid = it.next();
            out.writeInt(rid);
        }

        out.close();
    }

    @Override
    public void copyTreeTo(FSBTree tree) {
        this.tree.copyTreeTo(tree);
    }

    @Override
    public int getSortColumn() {
        return scolumn;
    }
}

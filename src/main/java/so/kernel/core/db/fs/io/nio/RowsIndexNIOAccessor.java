/*
 * Maintains a row index file: a four-byte row count at offset 0, then one four-byte int per row
 * holding the position stored for that row. Lookups go through the inherited get methods, with
 * getRowIndexPos mapping a row to its slot, while inserts read the count, write the new slots
 * directly on the channel and then rewrite the count.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsIndexAccessor;

public class RowsIndexNIOAccessor extends IndexNIOAccessor
        implements RowsIndexAccessor {

    private static final long HEADER_LEN = 4;

    public RowsIndexNIOAccessor(File dir, FSTable table) {
        super(new File(dir, table.getRowIndexName()));
    }

    @Override
    protected long getRowIndexPos(int row) {
        // Widens row to long so the offset is computed in long arithmetic; row 3 maps to 4 + 3 * 4
        // = 16.
        long pos = row & ~0L;
        pos = HEADER_LEN + (pos * 4);
        return pos;
    }

    public int getPosition(int row) throws IOException {
        return get(row);
    }

    public int[] getPosition(int[] rows) throws IOException {
        return get(rows);
    }

    public int[] getPosition(int start, int len) throws IOException {
        return get(start, len);
    }

    public int insertRow(int pos) throws IOException {

        in.free();
        FileChannel channel = getChannel();
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        int rows = 0;

        // An empty file, or one holding only the header, counts as zero rows.
        if (channel.size() > HEADER_LEN && channel.read(buf, 0) == 4) {
            buf.flip();
            rows = buf.getInt();
        }

        long lpos = getRowIndexPos(rows);

        buf.clear();
        buf.putInt(pos);
        buf.flip();
        // The slot is written before the count, so the header grows only after its entry is on the
        // channel.
        channel.write(buf, lpos);

        buf.clear();

        rows++;
        buf.putInt(rows);
        buf.flip();
        channel.write(buf, 0);

        // Example: a count of 5 writes pos at offset 24, stores 6 and returns row 5.
        return (rows - 1);
    }

    public int[] insertRows(int[] pos) throws IOException {

        in.free();
        FileChannel channel = getChannel();
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        int[] retval = new int[pos.length];
        int rows = 0;

        if (channel.size() > HEADER_LEN && channel.read(buf, 0) == 4) {
            buf.flip();
            rows = buf.getInt();
        }

        // All new slots go out in one contiguous write from the first new row's slot; the returned
        // row numbers run on from the old count.
        ByteBuffer buf1 = ByteBuffer.allocateDirect(pos.length * 4);

        for (int i = 0; i < pos.length; i++) {
            retval[i] = rows++;
            buf1.putInt(pos[i]);
        }

        buf1.flip();
        long lpos = getRowIndexPos(rows - pos.length);
        channel.write(buf1, lpos);

        buf.clear();
        buf.putInt(rows);
        buf.flip();
        channel.write(buf, 0);

        return retval;
    }

    public void reset() throws IOException {
        close();
        open();
        // Truncating to zero makes the next insert start again at row 0.
        getChannel().truncate(0);
    }
}

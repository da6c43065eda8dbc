/*
 * Stores a table's rows as variable-length records in one file behind a 20-byte header of
 * signature, row count, end pointer, deleted count and updated count, reading through an NIStream
 * and writing through NOStream instances over the same FileChannel. Each record is a null bitset
 * in storage column order followed by the non-null values, and the table's index conversions map
 * storage order to row column indices. Appends, whole-row updates and most column updates write a
 * new record at the end pointer and return its byte offset, which is then the row's position for
 * reads. After each write, setRowFinish copies the in-memory counters back into the header, and
 * copyFromAndCompact uses the deleted and updated counters to decide when to slide surviving rows
 * toward the start. openImpl must run first, because init either reads the header or writes a
 * fresh one.
 */
package so.kernel.core.aref.db.fs.io.nio;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.IOUtil;
import so.aref.Row;
import so.aref.TableDef;
import so.aref.TableRow;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.ArefIOException;
import so.kernel.core.aref.db.fs.FSTableAccessable;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.db.fs.io.nio.AbstractNIOAccessor;
import so.kernel.core.db.fs.io.nio.NIOException;
import so.kernel.core.db.fs.io.nio.NIStream;
import so.kernel.core.db.fs.io.nio.NOStream;
import so.util.HashMapInt;

/**
 * Реализация ArefRowsDataAccessor основанная на NIO. Формат файла:<br>
 * 4 байта - сигнатура;<br>
 * 4 байта - количество записей;<br>
 * 4 байта - указатель на конец файла;<br>
 * 4 байта - количество удаленных записей;<br>
 * 4 байта - количество измененных записей;<br>
 * Записи укладываются одна за другой.<br>
 * Формат записи: bitset с признаками null-полей (тип 15), затем значения
 * ненулевых полей в соответствии с их типом.
 */
public class ArefRowsDataNIOAccessor extends AbstractNIOAccessor implements ArefRowsDataAccessor {
    /**
     * Signature at offset 0; init compares it byte by byte and reset writes it.
     */
    private final static byte[] MAGIC = { 0x53, 0x4f, 1, 0 }; // "SO", 1, 0
    /**
     * Header length: the 4-byte signature plus four 4-byte ints, 20 bytes in all; the first record
     * starts here.
     */
    private final static int PREF_LEN = MAGIC.length + 16;
    private final static int BUF_SIZE = 512;
    /**
     * One map instance reused by every getTmpMap call.
     */
    private final HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();
    /**
     * Its position is shared by every read, so the read paths hold this object's lock while they
     * move it; closeImpl sets it to null.
     */
    private NIStream in;
    /**
     * Row count as kept in the header; setRowFinish writes this in-memory copy back.
     */
    private int count;
    /**
     * Offset just past the last record, where the next append starts; it is stored as a 4-byte
     * unsigned value, so it must stay below 2^32.
     */
    private long epos;
    /**
     * Counts records whose bytes stay in the file after delete, updateRow or
     * copyWithReplaceColumn; copyFromAndCompact compares the sum against count.
     */
    private int deleted;
    private int updated;
    /**
     * Supplies the table definition and the mapping between storage order and row column indices
     * used by every encode and decode.
     */
    private final FSTableAccessable table;

    /**
     * The file name comes from the table and sits in dir; nothing is opened until openImpl runs.
     */
    public ArefRowsDataNIOAccessor(final File dir, final FSTableAccessable table) {
        super(new File(dir, table.getRowDataName()));
        this.table = table;
    }

    @Override
    protected void openImpl() throws IOException {
        // The channel has to be open before the stream is built on it, and init needs the stream.
        super.openImpl();
        in = new NIStream(getChannel());
        init();
    }

    /**
     * Loads the header into the fields, or writes a new empty header when the file is too short to
     * hold one.
     */
    private void init() throws IOException {
        in.setPosition(0);
        // A file shorter than 20 bytes, including an empty one, is treated as new; any longer file
        // must begin with the signature.
        if (in.length() < PREF_LEN) {
            reset();
        } else {
            in.setPosition(0);
            boolean ok = true;
            for (int i = 0; ok & i < MAGIC.length; i++) {
                if (in.get() != MAGIC[i]) {
                    ok = false;
                }
            }
            if (!ok) {
                throw new ArefIOException("Wrong magic of data file");
            }
            count = in.getInt();
            // Read as unsigned so that offsets between 2^31 and 2^32-1 stay positive.
            epos = in.getInt() & 0xffffffffL;
            deleted = in.getInt();
            updated = in.readInt();
        }
    }

    @Override
    protected void closeImpl() throws IOException {
        in = null;
        // The read stream is dropped before the channel closes; openImpl builds a new one when the
        // file is reopened.
        super.closeImpl();
    }

    /**
     * Decodes one value of the given IOUtil type code at the current read position and leaves the
     * position just past it.
     */
    private Object readColumn(final int type, final int column) throws IOException {
        return IOUtil.readObject(in, type);
    }

    private void readColumn(final int type, final Row row, final int column) throws IOException {
        row.set(column, readColumn(type, column));
    }

    /**
     * Decodes the record at the current read position into row, visiting columns in storage order;
     * a set bit puts null into that column and nothing is read for it.
     */
    private void readRow(final Row row) throws IOException {
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        // Type code 15 is the null bitset that starts every record.
        final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
        for (int index = 0; index < colCount; index++) {
            int column = table.convertToColumnIndexDB(index);
            if (nulls.get(index)) {
                row.set(column, null);
            } else {
                readColumn(def.getColumnType(column), row, column);
            }
        }
    }

    /**
     * Returns the value of one row column from the record at the current read position; a null bit
     * returns null without reading any value bytes.
     */
    private Object readRow(final int column) throws IOException {
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        // The bound is checked on the row column index, before it is converted to a storage index.
        if (column >= colCount) {
            throw new IllegalArgumentException("column is greater then column count. column=" + column + " columnCount=" + colCount);
        }
        final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
        final int rcolumn = table.convertColumnIndexDB(column);
        int mask = 1 << rcolumn;
        if (nulls.get(rcolumn)) {
            return null;
        } else {
            // Values have no fixed offsets, so every non-null value before the target is decoded
            // and discarded; for example, with storage order A,B,C, B null and target C, A is read
            // and skipped, then C is returned.
            for (int i = 0; i < def.getColumnCount(); i++) {
                if (!nulls.get(i)) {

                    final int column1 = table.convertToColumnIndexDB(i);
                    final Object val = readColumn(def.getColumnType(column1), column1);
                    if (i == rcolumn) {
                        return val;
                    }

                }
                mask = mask << 1;
            }
            throw new IllegalStateException("Impossible error!");
        }
    }

    /**
     * Wraps an NIOException from IOUtil in an IOException; when nothing is thrown the result is
     * true.
     */
    private boolean writeColumn(final NOStream out, final int type, final Object val) throws IOException {
        try {
            IOUtil.writeObject(out, type, val);
            return true;
        } catch (final NIOException ex) {
            throw new IOException(ex);

        }
    }

    /**
     * Encodes row at the stream's position as a null bitset indexed by storage order, followed by
     * each non-null value in the same order.
     */
    private boolean writeRow(final Row row, final NOStream out) throws IOException {
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        final BitSet nulls = new BitSet();
        for (int i = 0; i < colCount; i++) {
            final int column = table.convertToColumnIndexDB(i);
            if (row.get(column) == null) {
                nulls.set(i);
            }
        }
        IOUtil.writeObject(out, 15, nulls);
        for (int index = 0; index < def.getColumnCount(); index++) {
            final int column = table.convertToColumnIndexDB(index);
            final Object val = row.get(column);
            if (val != null && !writeColumn(out, def.getColumnType(column), val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same encoding as the Row overload, taking values from a TableRow.
     */
    private boolean writeRow(final TableRow row, final NOStream out) throws IOException {
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        final BitSet nulls = new BitSet();
        for (int i = 0; i < colCount; i++) {
            final int column = table.convertToColumnIndexDB(i);
            if (row.get(column) == null) {
                nulls.set(i);
            }
        }
        IOUtil.writeObject(out, 15, nulls);
        for (int index = 0; index < def.getColumnCount(); index++) {
            final int column = table.convertToColumnIndexDB(index);
            final Object val = row.get(column);
            if (val != null && !writeColumn(out, def.getColumnType(column), val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same encoding, taking values from an array indexed by row column, so the array must be at
     * least as long as the largest converted column index plus one.
     */
    private boolean writeRow(final Object[] value, final NOStream out) throws IOException {
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        final BitSet nulls = new BitSet();
        for (int i = 0; i < colCount; i++) {
            final int column = table.convertToColumnIndexDB(i);
            if (value[column] == null) {
                nulls.set(i);
            }
        }
        IOUtil.writeObject(out, 15, nulls);
        for (int index = 0; index < def.getColumnCount(); index++) {
            final int column = table.convertToColumnIndexDB(index);
            final Object val = value[column];
            if (val != null && !writeColumn(out, def.getColumnType(column), val)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Header update without the deleted and updated fields.
     */
    private void setRowFinish(final int len, final int incCount) throws IOException {
        setRowFinish(len, incCount, false);
    }

    /**
     * Advances epos by len and writes it into the header, adding incCount to count first; whole
     * also rewrites deleted and updated.
     */
    private void setRowFinish(final int len, final int incCount, final boolean whole) throws IOException {
        final long cpos = epos + len;
        // For example, with epos 4,294,967,290 and len 10 the sum needs bit 32, so the call throws
        // and epos and the header stay as they were.
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        epos += len;
        // Keeps the low 32 bits; an epos of 3,000,000,000 is stored as a negative int, and init
        // masks it back to the unsigned value.
        final int val = (int) (epos & ~0L);

        int pos = MAGIC.length;
        ByteBuffer buf;

        // 16 bytes written from offset 4: count, end pointer, deleted, updated.
        if (whole) {
            buf = ByteBuffer.allocateDirect(16);
            count += incCount;
            buf.putInt(count);
            buf.putInt(val);
            buf.putInt(deleted);
            buf.putInt(updated);
        } else {
            // 8 bytes from offset 4: count, then the end pointer.
            if (incCount != 0) {
                buf = ByteBuffer.allocateDirect(8);
                count += incCount;
                buf.putInt(count);
            } else {
                // only the end pointer is written
                buf = ByteBuffer.allocateDirect(4);
                // Skips the count field, so only the end pointer at offset 8 is written.
                pos += 4;
            }
            buf.putInt(val);
        }

        buf.flip();
        // A positional write does not move the channel's own position.
        getChannel().write(buf, pos);
    }

    @Override
    public int size() throws IOException {
        int count;
        synchronized (this) {
            count = this.count;
        }
        return count;
    }

    @Override
    public int getBufferSize() {
        return BUF_SIZE;
    }

    @Override
    public HashMapInt<Integer> getTmpMap() {
        tmpMap.clear();
        return tmpMap;
    }

    @Override
    public void getRow(final long pos, final Row row) throws IOException {
        checkOpen();
        synchronized (this) {
            final long lpos = pos & ~0L;
            in.setPosition(lpos);
            readRow(row);
        }

    }

    @Override
    public Object getValue(final long pos, final int column) throws IOException {
        checkOpen();
        synchronized (this) {
            final long lpos = pos & ~0L;
            in.setPosition(lpos);
            return readRow(column);
        }
    }

    @Override
    public void loadPage(final Row[] rows, final long[] pos) throws IOException {
        if (pos == null) {
            throw new NullPointerException();
        }
        loadPage(rows, pos, 0, pos.length);
    }

    @Override
    public void loadPage(final Row[] rows, final long[] pos, final int off, final int len) throws IOException {
        checkOpen();
        if (rows == null || pos == null) {
            throw new NullPointerException();
        }
        if (off < 0 || off > pos.length || off > rows.length || len < 0 || off + len > pos.length || off + len > rows.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        final int end = off + len;
        for (int i = off; i < end; i++) {
            // A position of -1 is skipped, and rows[i] keeps whatever it held before.
            if (pos[i] != -1) {
                // The lock is taken per row, so other threads can read between rows of one page.
                synchronized (this) {
                    final long lpos = pos[i] & ~0L;
                    in.setPosition(lpos);
                    try {
                        readRow(rows[i]);
                    } catch (final EOFException e) {
                        // The failing index and both forms of the position are logged before the
                        // EOFException is passed on.
                        Logger.getLogger(ArefRowsDataNIOAccessor.class.getName()).log(Level.INFO, "EOF error in file={0} i={1} lpos={2} pos={3}", new Object[] {
                                file, i, lpos, pos[i] });
                        throw e;
                    }

                }
            }
        }

    }

    @Override
    public long addRow(final Row row) throws IOException {
        // Each write path calls in.free() on the read stream before writing to the channel.
        in.free();
        final long pos = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, pos);
        writeRow(row, out);
        // close flushes the stream and returns the number of bytes the record took.
        final int len = out.close();
        final long cpos = pos + len;
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        // Adds one to count and rewrites count and end pointer; deleted and updated are untouched.
        setRowFinish(len, 1);
        return pos;
    }

    @Override
    public long addRow(final TableRow row) throws IOException {
        in.free();
        final long pos = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, pos);
        writeRow(row, out);
        final int len = out.close();
        final long cpos = pos + len;
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        setRowFinish(len, 1);
        return pos;
    }

    @Override
    public long add(final Object[] value) throws IOException {
        in.free();
        in.free();
        final long pos = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, pos);
        writeRow(value, out);
        final int len = out.close();
        final long cpos = pos + len;
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        setRowFinish(len, 1);
        return pos;

    }

    @Override
    public long[] add(final Object[][] value) throws IOException {
        in.free();
        final long[] retval = new long[value.length];
        if (retval.length == 0) {
            return retval;
        }
        final long rowFinish = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, rowFinish);
        for (int i = 0; i < retval.length; i++) {
            // Bytes already flushed plus bytes still buffered give the next record's offset; with
            // epos 100 and a 30-byte first row, the positions are 100 and 130.
            retval[i] = rowFinish + out.getNumWritten() + out.getNumWriting();
            writeRow(value[i], out);
            final long cpos = rowFinish + out.getNumWritten() + out.getNumWriting();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }
        }
        final int len = out.close();
        // count grows by the number of rows and the end pointer moves past them all.
        setRowFinish(len, retval.length);
        return retval;
    }

    @Override
    public long updateRow(final long pos, final Row row, final Row oldRow) throws IOException {
        in.free();
        final long npos = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, npos);
        writeRow(row, out);
        final int len = out.close();
        final long cpos = npos + len;
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        updated++;
        // The full header is written because updated changed.
        setRowFinish(len, 0, true);

        return npos;
    }

    @Override
    public long updateColumn(final long pos, final int column, final Object value) throws IOException {

        final TableDef def = table.getTableDefDB();
        final int dbColumn = table.convertColumnIndexDB(column);
        // A value whose type is not fixed width may change the record's length, so the record is
        // rewritten at the end.
        if (!isFixedSizeType(def.getColumnType(column))) {
            return copyWithReplaceColumn(pos, column, value);
        } else {

            final long lpos = pos & ~0L;
            in.setPosition(lpos);
            final int colCount = def.getColumnCount();
            final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
            // The bit for the column is looked up by its storage index.
            if (nulls.get(table.convertColumnIndexDB(column))) {
                // Null to null needs no write, and pos is returned unchanged.
                if (value == null) {
                    return pos;
                } else {
                    // A value for a column that was null adds bytes to the record, so it cannot be
                    // written in place.
                    return copyWithReplaceColumn(pos, column, value);
                }
            } else if (value == null) {
                // Clearing a column removes its bytes and sets its bit, so the record is rebuilt.
                return copyWithReplaceColumn(pos, column, value);
            } else {
                // fixed-size value: overwrite it in place
                for (int index = 0; index < colCount; index++) {
                    // Walks the stored values in order, decoding each one before the target to
                    // reach its start offset.
                    final int c = table.convertToColumnIndexDB(index);
                    if (!nulls.get(index)) {

                        if (c == column) {
                            // The read position here is the first byte of the target value, and
                            // the new value of the same fixed type is written over it.
                            final long cpos = in.getPosition();
                            final NOStream out = new NOStream(getChannel(), cpos);
                            writeColumn(out, def.getColumnType(c), value);
                            out.close();
                            in.free();
                            // An in-place write keeps pos and changes neither the header nor
                            // updated.
                            return pos;
                        } else {
                            IOUtil.readObject(in, def.getColumnType(c));
                        }

                    }
                }
                return pos;

            }
        }
    }

    /**
     * Reads the record at pos and writes a modified copy at epos: the bitset gets the column's new
     * null state and the column's value is replaced, then updated grows and the new offset is
     * returned.
     */
    private long copyWithReplaceColumn(final long pos, final int column, final Object value) throws IOException {
        final TableDef def = table.getTableDefDB();
        final long lpos = pos & ~0L;
        in.setPosition(lpos);
        final long npos = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, npos);
        final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
        // The original bits are kept because they tell which values are present in the old record
        // and must be read.
        final BitSet onulls = (BitSet) nulls.clone();
        final int dbColumn = table.convertColumnIndexDB(column);
        if (value == null) {
            nulls.set(dbColumn);
        } else {
            nulls.clear(dbColumn);
        }
        IOUtil.writeObject(out, 15, nulls);
        for (int index = 0; index < def.getColumnCount(); index++) {
            Object val = null;
            final int c = table.convertToColumnIndexDB(index);
            // For example, with storage order A,B,C, B null before and set to 5: A and C are read
            // from the old record, B is not, and A, 5, C are written under an empty bitset.
            if (!onulls.get(index)) {
                val = IOUtil.readObject(in, def.getColumnType(c));
            }
            if (c == column) {
                val = value;
            }
            if (!nulls.get(index)) {
                IOUtil.writeObject(out, def.getColumnType(c), val);
            }
        }
        final int len = out.close();
        final long cpos = npos + len;
        if ((cpos & 0xFFFFFFFF00000000L) != 0) {
            throw new IOException("The very big file! " + cpos);
        }
        updated++;
        setRowFinish(len, 0, true);
        return npos;
    }

    @Override
    public void delete(final long pos) throws IOException {
        deleted++;
        setRowFinish(0, 0, true);
    }

    @Override
    public long[] replaceAllRow(final Row[] rows) throws IOException {
        in.free();
        count = 0;
        deleted = 0;
        updated = 0;
        epos = PREF_LEN;
        final FileChannel channel = getChannel();
        // The truncate drops every record; the following call writes a zero header with the end
        // pointer at 20.
        channel.truncate(PREF_LEN);
        setRowFinish(0, 0, true);
        final long[] retval = new long[rows.length];
        if (retval.length == 0) {
            return retval;
        }
        final long rowFinish = epos;
        final NOStream out = new NOStream(channel, rowFinish);
        for (int i = 0; i < retval.length; i++) {
            retval[i] = rowFinish + out.getNumWritten();
            writeRow(rows[i], out);
            final long cpos = rowFinish + out.getNumWritten();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }
        }
        final int len = out.close();
        // count becomes the number of rows, and the header is written in full.
        setRowFinish(len, retval.length, true);
        return retval;
    }

    @Override
    public long[] replaceAllRow(final TableRow[] rows) throws IOException {
        in.free();
        count = 0;
        deleted = 0;
        updated = 0;
        epos = PREF_LEN;
        final FileChannel channel = getChannel();
        channel.truncate(PREF_LEN);
        setRowFinish(0, 0, true);
        final long[] retval = new long[rows.length];
        if (retval.length == 0) {
            return retval;
        }
        final long rowFinish = epos;
        final NOStream out = new NOStream(channel, rowFinish);
        for (int i = 0; i < retval.length; i++) {
            retval[i] = rowFinish + out.getNumWritten();
            writeRow(rows[i], out);
            final long cpos = rowFinish + out.getNumWritten();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }
        }
        final int len = out.close();
        setRowFinish(len, retval.length, true);
        return retval;
    }

    @Override
    public long[] replaceAll(final Object[][] values) throws IOException {
        in.free();
        count = 0;
        deleted = 0;
        updated = 0;
        epos = PREF_LEN;
        final FileChannel channel = getChannel();
        channel.truncate(PREF_LEN);
        setRowFinish(0, 0, true);

        final long[] retval = new long[values.length];
        if (retval.length == 0) {
            return retval;
        }
        final long rowFinish = epos;
        final NOStream out = new NOStream(channel, rowFinish);
        for (int i = 0; i < retval.length; i++) {
            retval[i] = rowFinish + out.getNumWritten();
            writeRow(values[i], out);
            final long cpos = rowFinish + out.getNumWritten();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }
        }
        final int len = out.close();
        setRowFinish(len, retval.length, true);
        return retval;
    }

    @Override
    public long[] replaceAll(final Iterator<Object[]> values, final int size) throws IOException {
        in.free();
        reset();
        final long[] retval = new long[size];
        if (retval.length == 0) {
            return retval;
        }
        final long rowFinish = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, rowFinish);
        for (int i = 0; i < size; i++) {
            retval[i] = rowFinish + out.getNumWritten();
            if (!values.hasNext()) {
                // Rows already written stay in the file, but the header still records none of
                // them.
                throw new IllegalStateException("There is no elements " + size + " in iterator");
            }
            final Object[] value = values.next();
            writeRow(value, out);
            final long cpos = rowFinish + out.getNumWritten();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }
        }
        final int len = out.close();
        // reset already zeroed deleted and updated, so only count and the end pointer are written.
        setRowFinish(len, retval.length);
        return retval;
    }

    @Override
    public void reset() throws IOException {
        in.free();
        final FileChannel channel = getChannel();
        count = 0;
        deleted = 0;
        updated = 0;
        epos = PREF_LEN;
        final NOStream out = new NOStream(channel, 0);
        out.write(MAGIC);
        out.writeInt(0);
        out.writeInt(PREF_LEN);
        out.writeInt(0);
        out.writeInt(0);
        out.close();
        // The truncate comes after the header write, so the file ends up exactly 20 bytes long.
        channel.truncate(PREF_LEN);
    }

    @Override
    public void copy(final ArefRowsDataAccessor src) throws IOException {
        if (!(src instanceof ArefRowsDataNIOAccessor)) {
            throw new UnsupportedOperationException(String.valueOf(src));
        }
        final ArefRowsDataNIOAccessor other = (ArefRowsDataNIOAccessor) src;
        final FileChannel fcSrc = other.getChannel();
        // transferFrom reads from the source channel starting at its current position, so it is
        // moved to 0 first.
        fcSrc.position(0);
        final FileChannel fcDst = getChannel();
        fcDst.transferFrom(fcSrc, 0, fcSrc.size());
        in.free();
        init();
    }

    @Override
    public long copyFrom(final ArefRowsDataAccessor src) throws IOException {

        if (!(src instanceof ArefRowsDataNIOAccessor)) {
            throw new UnsupportedOperationException();
        }
        final ArefRowsDataNIOAccessor other = (ArefRowsDataNIOAccessor) src;
        final FileChannel fcSrc = other.getChannel();

        fcSrc.position(PREF_LEN);
        // For example, with epos 500, a source row at 20 lands at 500, which is 20 plus the
        // returned 480.
        final long rval = epos - PREF_LEN;
        final FileChannel fcDst = getChannel();

        final long size = fcSrc.size() - PREF_LEN;
        fcDst.transferFrom(fcSrc, epos, size);
        in.free();
        // count grows by the source's row count, and the end pointer moves past the copied bytes.
        setRowFinish((int) size, other.count);
        return rval;
    }

    @Override
    public long[] copyFrom(final ArefRowsDataAccessor src, final long[] oldPos) throws IOException {
        if (src instanceof ArefRowsDataNIOAccessor) {
            final ArefRowsDataNIOAccessor other = (ArefRowsDataNIOAccessor) src;
            return copyFromNIO(other, oldPos);
        } else {
            final long[] rval = new long[oldPos.length];
            // One MemRow is reused, because addRow encodes it before the next getRow overwrites
            // it.
            final Row row = new MemRow(table.getTableDefDB().getColumnCount());
            for (int i = 0; i < rval.length; i++) {
                src.getRow(oldPos[i], row);
                rval[i] = addRow(row);
            }
            return rval;
        }
    }

    /**
     * Copies each source record by decoding and re-encoding it, since a record's length is known
     * only after its values are decoded; this table's definition and mapping are applied to the
     * source's records.
     */
    private long[] copyFromNIO(final ArefRowsDataNIOAccessor src, final long[] oldPos) throws IOException {
        final long[] rval = new long[oldPos.length];
        final TableDef def = table.getTableDefDB();
        in.free();
        final long rowFinish = epos;
        final FileChannel channel = getChannel();
        final NOStream out = new NOStream(channel, rowFinish);

        final int colCount = def.getColumnCount();
        for (int i = 0; i < rval.length; i++) {
            final long lpos = oldPos[i];
            // The source's shared read position is moved without taking the source's lock.
            src.in.setPosition(lpos);
            rval[i] = rowFinish + out.getNumWritten() + out.getNumWriting();

            final BitSet nulls = (BitSet) IOUtil.readObject(src.in, 15);
            IOUtil.writeObject(out, 15, nulls);
            for (int index = 0; index < colCount; index++) {
                final int column = table.convertToColumnIndexDB(index);
                if (!nulls.get(index)) {
                    final Object o = IOUtil.readObject(src.in, def.getColumnType(column));
                    IOUtil.writeObject(out, def.getColumnType(column), o);
                }
            }

            final long cpos = rowFinish + out.getNumWritten() + out.getNumWriting();
            if ((cpos & 0xFFFFFFFF00000000L) != 0) {
                throw new IOException("The very big file! " + cpos);
            }

        }

        final int len = out.close();
        setRowFinish(len, rval.length);
        return rval;
    }

    @Override
    public long[][] copyFromAndCompact(final ArefRowsDataAccessor src, final long[][] oldPos) throws IOException {

        final long[][] rval = new long[2][];

        // For example, 100 rows with 90 kept add 10 to deleted and make count 90.
        deleted += count - oldPos[0].length;
        count = oldPos[0].length;
        // Compaction runs once updated plus deleted exceeds a quarter of count; with count 90 the
        // limit is 22.
        if (updated + deleted > (count >> 2)) {
            rval[0] = compact(oldPos[0]);
        }
        if (src instanceof ArefRowsDataNIOAccessor) {
            final ArefRowsDataNIOAccessor other = (ArefRowsDataNIOAccessor) src;
            rval[1] = copyFromNIO(other, oldPos[1]);
        } else {

            rval[1] = new long[oldPos[1].length];
            final Row row = new MemRow(table.getTableDefDB().getColumnCount());
            for (int i = 0; i < rval[1].length; i++) {
                src.getRow(oldPos[1][i], row);
                rval[1][i] = addRow(row);
            }
        }

        // Writes the final counters, all four header fields, after the appends.
        setRowFinish(0, 0, true);

        return rval;

    }

    /**
     * Moves the kept rows toward the start of the file in position order and returns each one's
     * new offset, indexed like pos; count becomes pos.length and both counters reset.
     */
    private long[] compact(final long[] pos) throws IOException {

        final long[] rval = new long[pos.length];
        // The TreeMap visits rows in ascending file order; if a position repeats, only its last
        // index is kept and the other slots stay 0.
        final Map<Long, Integer> map = new TreeMap<Long, Integer>();
        for (int i = 0; i < pos.length; i++) {

            map.put(pos[i], i);

        }
        in.free();
        // End of the prefix of rows that already sit in their final place.
        long rowFinish = PREF_LEN;
        final FileChannel channel = getChannel();
        NOStream out = null;
        final TableDef def = table.getTableDefDB();
        final int colCount = def.getColumnCount();
        long cpos = rowFinish;
        for (final Map.Entry<Long, Integer> entry : map.entrySet()) {

            // For example, with rows at 20 (10 bytes), 30 (8 bytes) and 50 (12 bytes) and 20 and
            // 50 kept: row 20 stays, moving rowFinish to 30, then row 50 is rewritten at 30 and
            // epos becomes 42.
            rval[entry.getValue()] = cpos;
            in.setPosition(entry.getKey());
            // A gap before this row means earlier bytes belong to dropped or outdated records, so
            // the row is moved down.
            if (rowFinish < entry.getKey()) {
                if (out == null) {
                    // The stream starts at the first gap, and rowFinish stays fixed from then on.
                    out = new NOStream(channel, rowFinish);
                }
                final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
                IOUtil.writeObject(out, 15, nulls);
                for (int index = 0; index < colCount; index++) {
                    final int column = table.convertToColumnIndexDB(index);
                    if (!nulls.get(index)) {
                        final Object o = IOUtil.readObject(in, def.getColumnType(column));
                        IOUtil.writeObject(out, def.getColumnType(column), o);
                    }
                }
                cpos = rowFinish + out.getNumWritten();
            } else {
                if (out != null) {
                    // After copying starts, rowFinish stays fixed and keys only grow, so every
                    // later row takes the copying branch.
                    throw new IllegalStateException("rowFinished ");
                }
                // row is already in place: skip over it
                final BitSet nulls = (BitSet) IOUtil.readObject(in, 15);
                for (int index = 0; index < colCount; index++) {
                    final int column = table.convertToColumnIndexDB(index);
                    if (!nulls.get(index)) {
                        IOUtil.readObject(in, def.getColumnType(column));
                    }
                }
                // The row is already in place; decoding it only finds where it ends.
                rowFinish = in.getPosition();
                cpos = rowFinish;
            }
        }

        if (out != null) {
            final int len = out.close();
            // Only the end pointer is moved back; the file is not truncated, and later appends
            // overwrite the tail from epos.
            epos = rowFinish + len;
        } else {
            epos = rowFinish;
        }
        count = rval.length;
        deleted = 0;
        updated = 0;
        setRowFinish(0, 0, true);
        return rval;
    }

    /**
     * Lists the IOUtil type codes that updateColumn may overwrite in place; any other code sends
     * the update through copyWithReplaceColumn.
     */
    private boolean isFixedSizeType(final int columnType) {

        switch (columnType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return true;
            default:
                return false;
        }

    }
}

/*
 * Stores table rows in one data file through a FileChannel and turns them back into Row values. A
 * 4-byte header holds the end-of-data offset. Each row is a null bitmap followed by its non-null
 * values, written in storage column order through convertToColumnIndex. Reads move a single shared
 * NIStream to a row offset and decode from there, so those reads lock on this accessor. Inserts
 * first serialize a row into an in-memory NOStream, write it at the end offset, then move the
 * header forward. compact streams rows in index order without gaps, and decompact rewrites such a
 * stream from offset 4 and rebuilds the index.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.Row;
import so.kernel.core.db.TableDef;
import so.kernel.core.db.Types;
import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.util.HashMapInt;

/**
 * Row data file.
 *
 * The first 4 bytes hold the offset where the row data ends. Each row is a
 * null bitmap (1, 2 or 4 bytes depending on the column count) followed by
 * the values of the non-null columns.
 *
 * Variable length values are prefixed by their length; the high bits of the
 * first length byte give the number of following bytes:
 * {@code
 * 0xxxxxxx          - len < 128, 1 byte
 * 10xxxxxx          - len < 2^14, 2 bytes
 * 110xxxxx          - len < 2^21, 3 bytes
 * 111xxxxx          - 4 bytes
 * }
 */
public class RowsDataNIOAccessor extends AbstractNIOAccessor implements RowsDataAccessor {

    /**
     * Used in three places: it is reported by getBufferSize, it sizes the per-thread copy buffer,
     * and it sets how many row positions decompact sends to the index in one insertRows call.
     */
    private static final int BUF_SIZE = 512;
    /**
     * Only the FINE trace in loadPage logs here; the EOF report in loadPage uses a class-named
     * logger instead.
     */
    private static final Logger logger = Logger.getLogger("so.debug");
    /**
     * A single shared instance. getTmpMap empties it on every call, so a second caller wipes the
     * first caller's contents.
     */
    private final HashMapInt<Integer> tmpMap = new HashMapInt<Integer>();

    /**
     * Created in openImpl and cleared in closeImpl. Every read sets its position before decoding,
     * and since all reads share it, the read methods lock on this.
     */
    private NIStream in;

    /**
     * The data file sits in dir and is named by the table's row-data name.
     */
    public RowsDataNIOAccessor(File dir, FSTable table) {
        super(new File(dir, table.getRowDataName()));
    }

    @Override
    protected void openImpl() throws IOException {
        // The superclass must open the channel first, because the reader is built from
        // getChannel().
        super.openImpl();
        in = new NIStream(getChannel());
    }

    @Override
    protected void closeImpl() throws IOException {
        in = null;
        // The reader is dropped before the superclass closes the channel it wraps.
        super.closeImpl();
    }

    /*------------Basic methods----------*/
    private int getLen() throws IOException {
        // Decodes the prefix described in the class comment. The high bits of the first byte give
        // the number of extra bytes, and those bits are masked off before the extra bytes are
        // shifted in, most significant first. Example: 0x85 0x14 has bit 7 set and bit 6 clear, so
        // max is 1 and current becomes 0x05; the result is 0x05 << 8 | 0x14 = 1300.
        int current = in.get() & 255;
        int retval = current;
        if ((current & 0x80) != 0) {
            int max = 1;
            if ((current & 0x40) != 0) {
                max++;
                if ((current & 0x20) != 0) {
                    max++;
                    current &= 0x1f;
                } else {
                    current &= 0x3f;
                }
            } else {
                current &= 0x7f;
            }
            retval = current;

            // Example with three bytes: 0xC1 0x86 0xA0 gives max 2 and current 0x01, so 0x01 →
            // 0x186 → 0x186A0, which is 100000.
            for (int i = 0; i < max; i++) {
                current = in.get() & 255;

                retval <<= 8;
                retval |= current;
            }
        }

        return retval;
    }

    /**
     * Reads a length prefix and then exactly that many bytes. A zero length gives an empty array.
     */
    private byte[] getBytes() throws IOException {
        int len = getLen();
        byte[] buf = new byte[len];
        // A short read means the row runs past the data on disk, so it is reported as end of file
        // instead of returning a partly filled array.
        if (in.getBytes(buf) != len) {
            throw new EOFException();
        }
        return buf;
    }

    /*------------Read data streams----------*/
    private String getString() throws IOException {
        // The bytes are always decoded as UTF-8, matching writeString.
        return new String(getBytes(), "UTF-8");
    }

    /**
     * The bytes are the two's-complement big-endian form written by writeBigInt.
     */
    private BigInteger getBigInt() throws IOException {
        return new BigInteger(getBytes());
    }

    private BigDecimal getBigDecimal() throws IOException {
        // The scale comes first as a plain int, then the unscaled value as a length-prefixed
        // BigInteger. Example: 12.34 is stored as scale 2, then length 2, then bytes 0x04 0xD2,
        // which is 1234.
        int scale = in.getInt();
        return new BigDecimal(getBigInt(), scale);
    }

    /**
     * Decodes one value of the given column type at the current stream position. The cases must
     * match writeColumn byte for byte, since nothing in the row records value widths. The column
     * argument is not read inside this method.
     */
    private Object readColumn(int type, int column) throws IOException {
        Object value;
        switch (type) {
            case Types.BYTE:
                value = in.get();
                break;
            case Types.BOOLEAN:
                value = in.get() != 0;
                break;
            case Types.SHORT:
                value = in.getShort();
                break;
            case Types.INT:
                value = in.getInt();
                break;
            case Types.FLOAT:
                value = in.getFloat();
                break;
            case Types.TIME:
                // TIME holds milliseconds within a day as an int, so the Date it builds falls on
                // the first day after the epoch.
                value = new Date(in.getInt());
                break;
            case Types.DATE:
                // DATE holds whole days since the epoch. The multiply is done in long so it cannot
                // overflow int: day 2 gives 172,800,000 ms.
                value = new Date(in.getInt() * 86400000L);
                break;
            case Types.LONG:
                value = in.getLong();
                break;
            case Types.DOUBLE:
                value = in.getDouble();
                break;
            case Types.TIMESTAMP:
                value = new Date(in.getLong());
                break;
            case Types.BYTES:
                value = getBytes();
                break;
            case Types.STRING:
                value = getString();
                break;
            case Types.BIG_DECIMAL:
                value = getBigDecimal();
                break;
            case Types.BIG_INT:
                value = getBigInt();
                break;
            default:
                throw new IOException("Unsupported types " + type);
        }
        return value;
    }

    /**
     * Decodes the value and stores it in the row under the row's own column index.
     */
    private void readColumn(int type, Row row, int column) throws IOException {
        row.set(column, readColumn(type, column));
    }

    /**
     * Decodes a whole row from the current position into row. The bitmap width depends on the
     * column count: one byte for up to 8 columns, a short for up to 16, and an int above that.
     */
    private void readRow(FSTable fsTable, Row row) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        int nulls = 0;
        // The byte and short are masked so that sign extension cannot set high bits that the mask
        // loop would read as extra null flags.
        if (colCount <= 8) {
            nulls = in.get() & 255;
        } else if (colCount <= 16) {
            nulls = in.getShort() & 65535;
        } else {
            nulls = in.getInt();
        }

        // Bit i of the bitmap belongs to storage position i, not to the row column. A set bit
        // means null, and nothing is read from the stream for that column.
        int mask = 1;
        for (int index = 0; index < def.getColumnCount(); index++) {
            int column = fsTable.convertToColumnIndex(index);
            if ((nulls & mask) != 0) {
                row.set(column, null);
            } else {
                readColumn(def.getColumnType(column), row, column);
            }
            mask <<= 1;
        }
    }

    /**
     * Returns a single column without building a Row. Values are not fixed width, so every
     * non-null value stored before the wanted one still has to be decoded to move the stream past
     * it.
     */
    private Object readRow(FSTable fsTable, int column) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        if (column >= colCount) {
            throw new IllegalArgumentException("column is greater then column count."
                    + " column=" + column + " columnCount=" + colCount);
        }
        int nulls = 0;
        if (colCount <= 8) {
            nulls = in.get() & 255;
        } else if (colCount <= 16) {
            nulls = in.getShort() & 65535;
        } else {
            nulls = in.getInt();
        }

        // Maps the row column to its storage position, which is the bit to test. If that bit is
        // set, the answer is null and no values are read at all.
        int rcolumn = fsTable.convertColumnIndex(column);
        int mask = 1 << rcolumn;
        if ((nulls & mask) != 0) {
            return null;
        }

        // Walks storage positions in order. Nulls are skipped without reading, and each non-null
        // value is decoded, but only the one at rcolumn is returned.
        mask = 1;
        for (int i = 0; i < def.getColumnCount(); i++) {
            if ((nulls & mask) == 0) {
                int colIndex = fsTable.convertToColumnIndex(i);
                Object val = readColumn(def.getColumnType(colIndex), colIndex);
                if (i == rcolumn) {
                    return val;
                }
            }
            mask <<= 1;
        }
        throw new IllegalStateException("Impossible error!");
    }

    /*------------Convert object ----------*/
    private byte convertToByte(Object val) throws IOException {
        // Numbers are narrowed by byteValue, so 300 becomes 44. Text is parsed strictly, so "300"
        // fails and is reported as an IOException with the parse error as its cause.
        if (val instanceof Number) {
            return ((Number)val).byteValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Byte.parseByte(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect byte number " + val, e);
            }
        } else {
            throw new IOException("Expect byte number " + val);
        }
    }

    /**
     * A Number counts as true when its intValue is non-zero, so 0.5 is false. Text is true only
     * for "true" in any case; any other text is false and never raises an error.
     */
    private boolean convertToBoolen(Object val) throws IOException {
        if (val instanceof Boolean) {
            return ((Boolean)val).booleanValue();
        } else if (val instanceof Number) {
            return ((Number)val).intValue() != 0;
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            return Boolean.parseBoolean(val.toString());
        } else {
            throw new IOException("Expect boolean " + val);
        }
    }

    /**
     * Same rules as convertToByte: Numbers narrow through shortValue, and text must parse as a
     * short.
     */
    private short convertToShort(Object val) throws IOException {
        if (val instanceof Number) {
            return ((Number)val).shortValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Short.parseShort(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect short number " + val, e);
            }
        } else {
            throw new IOException("Expect short number " + val);
        }
    }

    /**
     * Numbers narrow through intValue, so a Long above the int range wraps. Text must parse as an
     * int.
     */
    private int convertToInt(Object val) throws IOException {
        if (val instanceof Number) {
            return ((Number)val).intValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Integer.parseInt(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect integer number " + val, e);
            }
        } else {
            throw new IOException("Expect integer number " + val);
        }
    }

    /**
     * Numbers convert through floatValue; text is parsed with Float.parseFloat.
     */
    private float convertToFloat(Object val) throws IOException {
        if (val instanceof Number) {
            return ((Number)val).floatValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Float.parseFloat(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect float number " + val, e);
            }
        } else {
            throw new IOException("Expect float number " + val);
        }
    }

    /**
     * Only Date and Calendar are accepted. Text and numbers are rejected rather than parsed.
     */
    private Date convertToDate(Object val) throws IOException {
        if (val instanceof Date) {
            return (Date) val;
        } else if (val instanceof Calendar) {
            Calendar cal = (Calendar) val;
            return cal.getTime();
        } else {
            throw new IOException("Expect date " + val);
        }
    }

    /**
     * Numbers convert through longValue, so a fractional value is truncated. Text must parse as a
     * long.
     */
    private long convertToLong(Object val) throws IOException {
        if (val instanceof Number) {
            return ((Number)val).longValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Long.parseLong(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect long number " + val, e);
            }
        } else {
            throw new IOException("Expect long number " + val);
        }
    }

    /**
     * Numbers convert through doubleValue; text is parsed with Double.parseDouble.
     */
    private double convertToDouble(Object val) throws IOException {
        if (val instanceof Number) {
            return ((Number)val).doubleValue();
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return Double.parseDouble(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect double number " + val, e);
            }
        } else {
            throw new IOException("Expect double number " + val);
        }
    }

    /**
     * Numbers, Booleans, Characters and string builders are stored as their toString text. Any
     * other type is rejected.
     */
    private String convertToString(Object val) throws IOException {
        if (val instanceof String) {
            return (String) val;
        } else if (val instanceof StringBuffer
                || val instanceof Number
                || val instanceof Boolean
                || val instanceof Character
                || val instanceof StringBuilder) {
            return val.toString();
        } else {
            throw new IOException("Expect string " + val);
        }
    }

    /**
     * Only byte arrays are accepted. The same array is passed straight to writeBytes.
     */
    private byte[] convertToBytes(Object val) throws IOException {
        if (val instanceof byte[]) {
            return (byte[]) val;
        } else {
            throw new IOException("Expect byte array " + val);
        }
    }

    private BigInteger convertToBigInt(Object val) throws IOException {
        if (val instanceof BigInteger) {
            return (BigInteger) val;
        } else if (val instanceof BigDecimal) {
            // toBigInteger drops the fraction, so 12.9 is stored as 12.
            return ((BigDecimal)val).toBigInteger();
        } else if (val instanceof Number) {
            // Other Numbers pass through longValue, so a Double 3.7 becomes 3.
            return BigInteger.valueOf(((Number)val).longValue());
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return new BigInteger(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect BigInteger number " + val, e);
            }
        } else if (val instanceof byte[]) {
            try {
                return new BigInteger((byte[])val);
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect BigInteger number " + val, e);
            }
        } else {
            throw new IOException("Expect BigInteger " + val);
        }
    }
    /**
     * Converts to BigDecimal so it can be stored as a scale plus unscaled bytes.
     */
    private BigDecimal convertToBigDecimal(Object val) throws IOException {
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        } else if (val instanceof BigInteger) {
            return new BigDecimal((BigInteger)val);
        } else if (val instanceof Number) {
            // Goes through new BigDecimal(double), which keeps the exact binary value: a Double
            // 0.1 is stored with a scale of 55 digits, not as 0.1.
            return new BigDecimal(((Number)val).doubleValue());
        } else if (val instanceof String
                || val instanceof StringBuffer
                || val instanceof StringBuilder) {
            try {
                return new BigDecimal(val.toString());
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect BigDecimal number " + val, e);
            }
        } else if (val instanceof byte[]) {
            try {
                // The bytes are taken as an unscaled two's-complement integer with scale 0.
                return new BigDecimal(new BigInteger((byte[])val));
            } catch (NumberFormatException e) {
                throw new IOException("NumberFormat: Expect BigDecimal number " + val, e);
            }
        } else {
            throw new IOException("Expect BigDecimal " + val);
        }
    }

    private boolean writeTime(NOStream out, Date date) throws IOException {
        long time = date.getTime();
        // Keeps only the milliseconds within the day. Example: 90,000,000 ms is stored as
        // 3,600,000. The day itself is lost; readColumn rebuilds the value on day zero.
        int val = (int) (time % 86400000);
        return out.putInt(val);
    }

    private boolean writeDate(NOStream out, Date date) throws IOException {
        long time = date.getTime();
        // Keeps only whole days since the epoch. 90,000,000 ms is stored as 1, and reads back as
        // 86,400,000.
        int val = (int) (time / 86400000);
        return out.putInt(val);
    }

    private boolean writeTimestamp(NOStream out, Date date) throws IOException {
        return out.putLong(date.getTime());
    }

    /**
     * Encoder that matches getLen. Each range sets its marker bits above the top bits of len, so
     * 1300 is written as 0x85 0x14 and 100000 as 0xC1 0x86 0xA0. Each put is chained, so a
     * rejected byte stops the rest and the method returns false.
     */
    private boolean writeLen(NOStream out, int len) throws IOException {
        if (len < 128) {
            return out.put((byte)len);
        } else if (len < 0x4000) { // 2^14
            return out.put((byte)(0x80 | (len >> 8) & 0xff)) && out.put((byte)(len & 0xff));
        } else if (len < 0x200000) { // 2^21
            return out.put((byte)(0xc0 | (len >> 16) & 0xff)) && out.put((byte)((len >> 8) & 0xff)) && out.put((byte)(len & 0xff));
        } else {
            return out.put((byte)(0xe0 | (len >> 24) & 0xff)) && out.put((byte)((len >> 16) & 0xff)) && out.put((byte)((len >> 8) & 0xff)) && out.put((byte)(len & 0xff));
        }
    }

    /**
     * A length prefix followed by the raw bytes; a false result from either part is returned as
     * is.
     */
    private boolean writeBytes(NOStream out, byte[] buf) throws IOException {
        return writeLen(out, buf.length) && out.putBytes(buf);
    }

    /**
     * Strings are stored as UTF-8, so the prefix counts bytes, not characters.
     */
    private boolean writeString(NOStream out, String text) throws IOException {
        byte[] buf = text.getBytes("UTF-8");
        return writeBytes(out, buf);
    }

    /**
     * toByteArray gives the shortest two's-complement form, which getBigInt reads back with new
     * BigInteger.
     */
    private boolean writeBigInt(NOStream out, BigInteger val) throws IOException {
        return writeBytes(out, val.toByteArray());
    }

    /**
     * Writes the scale before the unscaled value, the same order getBigDecimal reads them in.
     */
    private boolean writeBigDecimal(NOStream out, BigDecimal val) throws IOException {
        return out.putInt(val.scale()) && writeBigInt(out, val.unscaledValue());
    }

    /**
     * Converts val to the column's declared type and writes it. The return value is whatever the
     * stream's put methods reported; callers read false as "the in-memory stream did not take the
     * whole row". Conversion errors are raised as IOException before anything is written for this
     * column.
     */
    private boolean writeColumn(NOStream out, int type, Object val) throws IOException {
        boolean retval = true;
        switch (type) {
            case Types.BYTE:
                retval = out.put(convertToByte(val));
                break;
            case Types.BOOLEAN:
                retval = out.put((byte)(convertToBoolen(val) ? 1 : 0));
                break;
            case Types.SHORT:
                retval = out.putShort(convertToShort(val));
                break;
            case Types.INT:
                retval = out.putInt(convertToInt(val));
                break;
            case Types.FLOAT:
                retval = out.putFloat(convertToFloat(val));
                break;
            case Types.TIME:
                retval = writeTime(out, convertToDate(val));
                break;
            case Types.DATE:
                retval = writeDate(out, convertToDate(val));
                break;
            case Types.LONG:
                retval = out.putLong(convertToLong(val));
                break;
            case Types.DOUBLE:
                retval = out.putDouble(convertToDouble(val));
                break;
            case Types.TIMESTAMP:
                retval = writeTimestamp(out, convertToDate(val));
                break;
            case Types.BYTES:
                retval = writeBytes(out, convertToBytes(val));
                break;
            case Types.STRING:
                retval = writeString(out, convertToString(val));
                break;
            case Types.BIG_DECIMAL:
                retval = writeBigDecimal(out, convertToBigDecimal(val));
                break;
            case Types.BIG_INT:
                retval = writeBigInt(out, convertToBigInt(val));
                break;
            default:
                throw new IOException("Unsupported types " + type);
        }
        return retval;
    }

    /**
     * Serializes one Row in the layout readRow expects. The first pass builds the full bitmap,
     * because the bitmap has to be written before any value.
     */
    private boolean writeRow(FSTable fsTable, Row row, NOStream out) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        int nulls = 0;
        int mask = 1;
        // Example: three columns where only storage position 1 is null gives nulls = 0b010 = 2.
        for (int i = 0; i < colCount; i++) {
            int column = fsTable.convertToColumnIndex(i);
            if (row.get(column) == null) {
                nulls |= mask;
            }
            mask <<= 1;
        }
        // The width rules here must match readRow, compact and the DataInputStream writeRow, or
        // every later value would be read from the wrong offset.
        if (colCount <= 8) {
            if (!out.put((byte) (nulls & 255))) {
                return false;
            }
        } else if (colCount <= 16) {
            if (!out.putShort((short) (nulls & 65535))) {
                return false;
            }
        } else if (!out.putInt(nulls)) {
            return false;
        }

        // Only non-null values are written. If any put fails, the method returns false at once and
        // leaves a partial row in out; the insert methods handle that by serializing the row again
        // straight to the channel.
        for (int index = 0; index < def.getColumnCount(); index++) {
            int column = fsTable.convertToColumnIndex(index);
            Object val = row.get(column);
            if (val != null) {
                if (!writeColumn(out, def.getColumnType(column), val)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same layout as writeRow(Row), but values come from an array indexed by row column, which is
     * what insert and the batch insertRow pass in.
     */
    private boolean writeRow(FSTable fsTable, Object[] value, NOStream out) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        int nulls = 0;
        int mask = 1;
        for (int i = 0; i < colCount; i++) {
            int column = fsTable.convertToColumnIndex(i);
            if (value[column] == null) {
                nulls |= mask;
            }
            mask <<= 1;
        }
        if (colCount <= 8) {
            if (!out.put((byte) (nulls & 255))) {
                return false;
            }
        } else if (colCount <= 16) {
            if (!out.putShort((short) (nulls & 65535))) {
                return false;
            }
        } else if (!out.putInt(nulls)) {
            return false;
        }

        for (int index = 0; index < def.getColumnCount(); index++) {
            int column = fsTable.convertToColumnIndex(index);
            Object val = value[column];
            if (val != null) {
                if (!writeColumn(out, def.getColumnType(column), val)) {
                    return false;
                }
            }
        }
        return true;
    }

    /*----------------Row storage --------------*/
    private long findHole(int rowLen) throws IOException {
        // Always returns -1. Every caller reads -1 as "no reusable space", so every row is written
        // at the end-of-data offset.
        return -1;
    }

    // Reads the end-of-data offset stored in the first 4 bytes of the file.
    private long endRowFinish() throws IOException {
        // When the file is shorter than the header, the end offset is taken to be 4, the first
        // byte after the header.
        FileChannel channel = getChannel();
        int pos = 4;
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        if (channel.size() >= 4) {
            channel.read(buf, 0);
            buf.flip();
            pos = buf.getInt();
        } else {
            buf.putInt(pos);
            channel.write(buf, 0);
        }
        // The header int is read as unsigned, so offsets up to 2^32 - 1 are possible. A stored
        // value of -1 reads back as 4294967295.
        return pos & 0xFFFFFFFFL;
    }

    /**
     * Writes the low 32 bits of the end offset at file offset 0. Example: 3,000,000,000 is written
     * as the int -1,294,967,296, and endRowFinish reads it back as 3,000,000,000.
     */
    private void setRowFinish(long lval) throws IOException {
        int val = (int) (lval & 0xFFFFFFFFL);
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.putInt(val);
        buf.flip();
        getChannel().write(buf, 0);
    }

    @Override
    public int getBufferSize() {
        return BUF_SIZE;
    }

    @Override
    public HashMapInt<Integer> getTmpMap() {
        // Every call clears the same map before handing it out, so callers must not keep a map
        // across calls.
        tmpMap.clear();
        return tmpMap;
    }

    @Override
    public void getRow(FSTable fsTable, int pos, Row row) throws IOException {
        checkOpen();
        // Setting the position and decoding must happen under one lock, because every read uses
        // the same stream. pos is an int carrying an unsigned offset, so it is masked back into a
        // long.
        synchronized (this) {
            long lpos = pos & 0xFFFFFFFFL;
            in.setPosition(lpos);
            readRow(fsTable, row);
        }
    }

    @Override
    public Object getValue(FSTable fsTable, int pos, int column) throws IOException {
        checkOpen();
        // Same locking and unsigned offset as getRow, but only the requested column is decoded.
        synchronized (this) {
            long lpos = pos & 0xFFFFFFFFL;
            in.setPosition(lpos);
            return readRow(fsTable, column);
        }
    }

    @Override
    public void loadPage(FSTable fsTable, Row[] rows, int[] pos) throws IOException {
        // Checked here because pos.length is needed before the full overload can run its own
        // checks.
        if (pos == null) {
            throw new NullPointerException();
        }
        loadPage(fsTable, rows, pos, 0, pos.length);
    }

    @Override
    public void loadPage(FSTable fsTable, Row[] rows, int[] pos, int off, int len) throws IOException {
        checkOpen();
        // The bounds test follows the InputStream.read style. The off + len < 0 term catches int
        // overflow when off + len wraps negative.
        if (rows == null || pos == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > pos.length || off > rows.length || len < 0
                   || off + len > pos.length || off + len > rows.length
                   || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        int end = off + len;
        for (int i = off; i < end; i++) {
            // An entry of -1 means there is no stored row, and the Row at that index is left
            // unchanged.
            if (pos[i] != -1) {
                // The lock is taken per row, not per page, so other threads can read between rows
                // of the same page.
                synchronized (this) {
                    long lpos = pos[i] & 0xFFFFFFFFL;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(Thread.currentThread() + " pos[" + i + "]=" + pos[i] + " " + rows[i].isLoaded());
                    }
                    in.setPosition(lpos);
                    try {
                        readRow(fsTable, rows[i]);
                    } catch (EOFException e) {
                        Logger.getLogger(RowsDataNIOAccessor.class.getName())
                                .log(Level.INFO, "EOF error in file={0} i={1} lpos={2} pos={3}", new Object[]{file, i, lpos, pos[i]});
                        throw e;
                    }
                }
            }
        }

    }

    /**
     * Serializes the row into memory first. Only when that succeeds is its length known and handed
     * to findHole. Otherwise, or when no hole is found, the row goes at the end-of-data offset,
     * and the header moves by the number of bytes written. Example: with the header at 4 and a
     * 10-byte row, the method returns 4 and the header becomes 14.
     */
    @Override
    public int insertRow(FSTable fsTable, Row row) throws IOException {
        // The read stream is freed before this method writes to the channel and moves its
        // position.
        in.free();
        NOStream out = new NOStream();
        boolean knownLen = writeRow(fsTable, row, out);
        long pos = -1;
        if (knownLen) {
            int rowLen = out.length();
            pos = findHole(rowLen);
        }
        boolean end = false;
        if (pos == -1) {
            pos = endRowFinish();
            end = true;
        }

        // Row positions are returned and stored as int, so any offset that needs more than 32 bits
        // cannot be addressed.
        if ((pos & 0xFFFFFFFF00000000l) != 0) {
            throw new IOException("The very big file! " + pos);
        }
        FileChannel channel = getChannel();
        // The channel is positioned at pos, and saveTo is then retried every 10 ms until it
        // reports true.
        if (knownLen) {
            channel.position(pos);
            while (!out.saveTo(getChannel())) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues. Thread.sleep clears the
                    // interrupt flag when it throws, so the flag does not stay set.
                    Logger.getLogger(RowsDataNIOAccessor.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        } else {
            // The in-memory stream could not hold the row, so it is dropped and the row is
            // serialized again straight into a channel stream that starts at pos.
            out.close();
            out = new NOStream(channel, pos);
            writeRow(fsTable, row, out);
        }
        // close reports how many bytes were written, and that count moves the end offset.
        int len = out.close();

        if (end) {
            setRowFinish(pos + len);
        }
        // The cast keeps the low 32 bits, so an offset at or above 2^31 comes back negative;
        // readers mask it with 0xFFFFFFFFL to recover it.
        return (int) pos;
    }

    /**
     * Same steps as insertRow(Row), but values come from an array indexed by row column.
     */
    @Override
    public int insert(FSTable fsTable, Object[] value) throws IOException {
        in.free();
        NOStream out = new NOStream();
        boolean knownLen = writeRow(fsTable, value, out);
        long pos = -1;
        if (knownLen) {
            int rowLen = out.length();
            pos = findHole(rowLen);
        }
        boolean end = false;
        if (pos == -1) {
            pos = endRowFinish();
            end = true;
        }

        if ((pos & 0xFFFFFFFF00000000l) != 0) {
            throw new IOException("The very big file! " + pos);
        }
        FileChannel channel = getChannel();
        if (knownLen) {
            channel.position(pos);
            while (!out.saveTo(getChannel())) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Logger.getLogger(RowsDataNIOAccessor.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        } else {
            out.close();
            out = new NOStream(channel, pos);
            writeRow(fsTable, value, out);
        }
        int len = out.close();

        if (end) {
            setRowFinish(pos + len);
        }
        return (int) pos;
    }

    /**
     * Inserts many rows in one call. The end offset is read once and kept in a local running
     * total, and the header is written once at the end, only if some row was appended. An empty
     * array returns an empty result and leaves the header unchanged.
     */
    @Override
    public int[] insertRow(FSTable fsTable, Object[][] value) throws IOException {
        in.free();
        int[] retval = new int[value.length];
        long rowFinish = endRowFinish();
        long oldRowFinish = rowFinish;
        for (int i = 0; i < retval.length; i++) {
            NOStream out = new NOStream();
            boolean knownLen = writeRow(fsTable, value[i], out);
            long pos = -1;
            if (knownLen) {
                int rowLen = out.length();
                pos = findHole(rowLen);
            }
            boolean end = false;
            // Each appended row starts where the previous one ended, so positions rise in input
            // order.
            if (pos == -1) {
                pos = rowFinish;
                end = true;
            }
            if ((pos & 0xFFFFFFFF00000000l) != 0) {
                throw new IOException("The very big file! " + pos);
            }
            FileChannel channel = getChannel();
            if (knownLen) {
                channel.position(pos);
                while (!out.saveTo(getChannel())) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        Logger.getLogger(RowsDataNIOAccessor.class.getName()).log(Level.SEVERE, null, e);
                    }
                }
            } else {
                out.close();
                out = new NOStream(channel, pos);
                writeRow(fsTable, value[i], out);
            }
            int len = out.close();

            // rowFinish moves only for rows written at the end, never for rows placed in a hole.
            if (end) {
                rowFinish += len;
            }
            retval[i] = (int) pos;
        }

        if (rowFinish != oldRowFinish) {
            setRowFinish(rowFinish);
        }
        return retval;
    }

    /**
     * Copies every row, in index order, to out without the header or any gaps between rows. Each
     * row's offset comes from the index. The bytes keep the row layout, apart from length
     * prefixes, which are decoded and written again in the same encoding. This method takes no
     * lock.
     */
    @Override
    public void compact(FSTable fsTable, RowsIndexAccessor ri, DataOutputStream out) throws IOException {
        checkOpen();
        int max = fsTable.getRowsCount();

        for (int row = 0; row < max; row++) {
            // Index positions are unsigned ints, like the ones the insert methods return.
            long lpos = ri.getPosition(row) & 0xFFFFFFFFL;
            in.setPosition(lpos);
            compact(fsTable, out);
        }
    }

    private void compact(FSTable fsTable, DataOutputStream out) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        int nulls = 0;
        // The bitmap is copied unchanged, so decompact can decide with the same rules which values
        // follow.
        if (colCount <= 8) {
            nulls = in.get() & 255;
            out.write(nulls);
        } else if (colCount <= 16) {
            nulls = in.getShort() & 65535;
            out.writeShort(nulls);
        } else {
            nulls = in.getInt();
            out.writeInt(nulls);
        }
        int mask = 1;
        for (int index = 0; index < def.getColumnCount(); index++) {
            int column = fsTable.convertToColumnIndex(index);
            if ((nulls & mask) == 0) {
                readColumn(def.getColumnType(column), out);
            }
            mask <<= 1;
        }

    }

    /**
     * Copies one value without decoding it. Fixed-width types are copied at their width: INT, DATE
     * and TIME as 4 bytes, and LONG and TIMESTAMP as 8. Variable-width types go through
     * copyByteArray.
     */
    private void readColumn(int type, DataOutputStream out) throws IOException {
        switch (type) {
            case Types.BYTE:
            case Types.BOOLEAN:
                out.write(in.get());
                break;
            case Types.SHORT:
                out.writeShort(in.getShort());
                break;
            case Types.INT:
            case Types.DATE:
            case Types.TIME:
                out.writeInt(in.getInt());
                break;
            case Types.FLOAT:
                out.writeFloat(in.getFloat());
                break;
            case Types.LONG:
            case Types.TIMESTAMP:
                out.writeLong(in.getLong());
                break;
            case Types.DOUBLE:
                out.writeDouble(in.getDouble());
                break;
            case Types.BIG_DECIMAL:
                // scale, then falls through to copy the unscaled value
                out.writeInt(in.getInt());
            case Types.BIG_INT:
            case Types.STRING:
            case Types.BYTES:
                copyByteArray(out);
                break;
            default:
                throw new IOException("Unsupported types " + type);
        }
    }

    /**
     * One copy buffer per thread, created on first use and reused afterwards, so concurrent copies
     * never share bytes.
     */
    private static final ThreadLocal<byte[]> BUF = new ThreadLocal<byte[]>();

    /**
     * getLen has already used up the prefix, so it is encoded again here before the body is copied
     * in chunks of at most 512 bytes. Example: 1300 bytes are copied as 512, 512 and 276.
     */
    private void copyByteArray(DataOutputStream out) throws IOException {
        byte[] buf = BUF.get();
        if (buf == null) {
            buf = new byte[BUF_SIZE];
            BUF.set(buf);
        }

        // This reads from the data file's stream, not from out.
        int len = getLen();
        if (len < 128) {
            out.write(len);
        } else if (len < 0x4000) { // 2^14
            out.write(0x80 | (len >> 8) & 0xff);
            out.write(len & 0xff);
        } else if (len < 0x200000) { // 2^21
            out.write(0xc0 | (len >> 16) & 0xff);
            out.write((len >> 8) & 0xff);
            out.write(len & 0xff);
        } else {
            out.write(0xe0 | (len >> 24) & 0xff);
            out.write((len >> 16) & 0xff);
            out.write((len >> 8) & 0xff);
            out.write(len & 0xff);
        }

        // i grows by the number of bytes actually read, so short reads are followed by further
        // reads until len bytes are copied. A negative count is treated as an error.
        for (int i = 0; i < len;) {
            int max = (len - i) <= buf.length ? (len - i) : buf.length;
            int read = in.getBytes(buf, 0, max);
            if (read < 0) {
                throw new IOException();
            }
            out.write(buf, 0, read);
            i += read;
        }
    }

    /**
     * Rebuilds the data file from a stream made by compact. Rows are written back to back from
     * offset 4, in the order they were compacted, and the index is reset and filled with the new
     * offsets.
     */
    @Override
    public void decompact(FSTable fsTable, RowsIndexAccessor ri, DataInputStream in) throws IOException {
        checkOpen();
        // Offset 4 is the first byte after the end-of-data header.
        int pos = 4;
        int max = fsTable.getRowsCount();

        int[] buf = new int[BUF_SIZE];
        ri.reset();
        for (int row = 0; row < max; row++) {
            long lpos = pos & 0xFFFFFFFFL;
            int len = decompact(fsTable, in, lpos);
            // Offsets are collected in a 512-slot buffer, and it is sent to the index each time
            // the last slot is filled.
            int slot = (row) % buf.length;
            buf[slot] = pos;
            if (slot == buf.length - 1) {
                ri.insertRows(buf);
            }
            pos += len;
        }

        // Sends the remaining offsets. Example: 1030 rows leads to two full batches of 512, then a
        // final array of 6. When the row count is an exact multiple of 512, nothing is left to
        // send.
        int slot = max % buf.length;
        if (slot != 0) {
            int[] buf1 = new int[slot];
            System.arraycopy(buf, 0, buf1, 0, slot);
            ri.insertRows(buf1);
        }

        // Inside this method, in is the DataInputStream parameter, so this.in is needed to reach
        // the file reader.
        this.in.free();
    }

    /**
     * Writes one row straight to the channel at pos and returns the byte count that close reports,
     * which decompact adds to reach the next row's offset.
     */
    private int decompact(FSTable fsTable, DataInputStream in, long pos) throws IOException {
        FileChannel channel = getChannel();

        NOStream out = new NOStream(channel, pos);
        writeRow(fsTable, in, out);
        return out.close();
    }

    /**
     * Reads one compacted row from in and writes it to out, using the bitmap width rules from
     * writeRow. It stops and returns false when out rejects a write.
     */
    private boolean writeRow(FSTable fsTable, DataInputStream in, NOStream out) throws IOException {
        TableDef def = fsTable.getTableDef();
        int colCount = def.getColumnCount();
        int nulls = 0;
        if (colCount <= 8) {
            // The byte is masked so that a negative value cannot spread into the higher bitmap
            // bits.
            nulls = in.read() & 255;
            if (!out.put((byte) nulls)) {
                return false;
            }
        } else if (colCount <= 16) {
            nulls = in.readShort() & 65535;
            if (!out.putShort((short) nulls)) {
                return false;
            }
        } else {
            nulls = in.readInt();
            if (!out.putInt(nulls)) {
                return false;
            }
        }
        int mask = 1;
        for (int i = 0; i < colCount; i++) {
            int column = fsTable.convertToColumnIndex(i);
            if ((nulls & mask) == 0) {
                if (!copyColumn(def.getColumnType(column), in, out)) {
                    return false;
                }
            }
            mask <<= 1;
        }
        return true;
    }

    /**
     * Copies one value from the compacted stream to the data file, at the same widths as
     * readColumn(int, DataOutputStream).
     */
    private boolean copyColumn(int type, DataInputStream in, NOStream out) throws IOException {
        boolean rval = true;
        switch (type) {
            case Types.BYTE:
            case Types.BOOLEAN:
                rval = out.put((byte) (in.read() & 255));
                break;
            case Types.SHORT:
                rval = out.putShort(in.readShort());
                break;
            case Types.INT:
            case Types.DATE:
            case Types.TIME:
                rval = out.putInt(in.readInt());
                break;
            case Types.FLOAT:
                rval = out.putFloat(in.readFloat());
                break;
            case Types.LONG:
            case Types.TIMESTAMP:
                rval = out.putLong(in.readLong());
                break;
            case Types.DOUBLE:
                rval = out.putDouble(in.readDouble());
                break;
            case Types.BIG_DECIMAL:
                // scale, then falls through to copy the unscaled value
                rval = out.putInt(in.readInt());
            case Types.BIG_INT:
            case Types.STRING:
            case Types.BYTES:
                // The && means that if the scale write failed, the BigDecimal body is not read
                // from in.
                rval = rval && copyByteArray(in, out);
                break;
            default:
                throw new IOException("Unsupported types " + type);
        }
        return rval;
    }

    /**
     * Copies one length-prefixed value from in to out. The length is decoded, encoded again in the
     * same form, and the body is copied in chunks no larger than the per-thread buffer.
     */
    private boolean copyByteArray(DataInputStream in, NOStream out) throws IOException {
        byte[] buf = BUF.get();
        if (buf == null) {
            buf = new byte[BUF_SIZE];
            BUF.set(buf);
        }

        // This reads from the DataInputStream parameter, not from the file reader.
        int len = getLen(in);
        if (len < 128) {
            if (!out.put((byte) len)) {
                return false;
            }
        } else if (len < 0x4000) { // 2^14
            if (!out.put((byte) (0x80 | (len >> 8) & 0xff))
                    || !out.put((byte) (len & 0xff))) {
                return false;
            }
        } else if (len < 0x200000) { // 2^21
            if (!out.put((byte) (0xc0 | (len >> 16) & 0xff))
                    || !out.put((byte) ((len >> 8) & 0xff))
                    || !out.put((byte) (len & 0xff))) {
                return false;
            }
        } else {
            if (!out.put((byte) (0xe0 | (len >> 24) & 0xff))
                    || !out.put((byte) ((len >> 16) & 0xff))
                    || !out.put((byte) ((len >> 8) & 0xff))
                    || !out.put((byte) (len & 0xff))) {
                return false;
            }
        }

        // len goes down by the bytes actually read, so a short read leads to another read until
        // the whole body has been copied.
        while (len > 0) {
            int max = len <= buf.length ? len : buf.length;
            int read = in.read(buf, 0, max);
            if (read < 0) {
                throw new IOException();
            }
            if (!out.putBytes(buf, 0, read)) {
                return false;
            }
            len -= read;
        }
        return true;
    }

    /**
     * Same decoding as getLen(), but from a DataInputStream, for use by decompact.
     */
    private int getLen(DataInputStream in) throws IOException {
        int current = in.read() & 255;
        int retval = current;
        if ((current & 0x80) != 0) {
            int max = 1;
            if ((current & 0x40) != 0) {
                max++;
                if ((current & 0x20) != 0) {
                    max++;
                    current &= 0x1f;
                } else {
                    current &= 0x3f;
                }
            } else {
                current &= 0x7f;
            }
            retval = current;

            for (int i = 0; i < max; i++) {
                current = in.read() & 255;

                retval <<= 8;
                retval |= current;
            }
        }

        return retval;
    }

}

/*
 * Buffers big-endian primitives, byte arrays and modified UTF-8 strings in a 512-byte direct
 * buffer and writes them to a FileChannel with positional writes from a given offset. Each put
 * method flushes through save when the buffer lacks room and returns false if a flush does not
 * empty it, while the DataOutput write methods turn that false into NIOException. A stream built
 * without a channel only buffers, and saveTo writes its contents to a channel at that channel's
 * current position. close retries until everything is written and then drops the buffer and
 * channel.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NOStream implements DataOutput {

    private static final int BUF_SIZE = 512;
    private FileChannel channel;
    /**
     * Kept in write mode between calls: its position counts buffered bytes and remaining is the
     * free space.
     */
    public ByteBuffer buf = ByteBuffer.allocateDirect(BUF_SIZE);
    /**
     * Total bytes handed to the channel so far.
     */
    private int numWritten = 0;
    /**
     * Bytes accepted by puts but not yet written; set to what stays buffered after each write
     * attempt.
     */
    private int numWriting = 0;
    /**
     * File offset for the next channel write, advanced by each write and independent of the
     * channel's own position.
     */
    private long position = 0;

    public NOStream() {
        this.channel = null;
    }

    public NOStream(FileChannel channel, long pos) throws IOException {

        this.channel = channel;
        this.position = pos;
    }

    protected boolean save() throws IOException {

        // Without a channel nothing can be flushed, so puts fail once the buffer fills.
        if (channel == null) {
            return false;
        }

        return saveToImpl(channel);
    }

    /**
     * Counts bytes currently buffered, not bytes written to the file.
     */
    public int length() {
        return buf.position();
    }

    public boolean saveTo(FileChannel channel) throws IOException {
        // Takes the target channel's current position as the write offset; the positional write
        // below does not advance that channel position.
        position = channel.position();
        return saveToImpl(channel);
    }

    /**
     * Writes the buffered bytes at position. A partial write keeps the unwritten rest at the
     * buffer front and returns false; a full write empties the buffer and returns true.
     */
    private boolean saveToImpl(FileChannel channel) throws IOException {

        // Flip turns written bytes into readable ones; on an empty buffer the early return clears
        // it again so further puts have the whole buffer.
        buf.flip();
        if (!buf.hasRemaining()) {
            buf.clear();
            return true;
        }
        int written = channel.write(buf, position);
        numWritten += written;
        position += written;
        // Example: 512 bytes buffered and 300 written leaves 212 compacted to the front,
        // numWriting 212 and position advanced by 300.
        if (buf.hasRemaining()) {
            numWriting = buf.remaining();
            buf.compact();
            return false;
        } else {
            numWriting = 0;
            buf.clear();
            return true;
        }
    }

    /**
     * Blocks until save empties the buffer, pausing 10 ms between tries; an interrupt is logged
     * and the loop keeps going. Returns the total bytes written; buf and channel are dropped, so
     * later puts fail with NullPointerException.
     */
    public int close() throws IOException {

        while (channel != null && !save()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                Logger.getLogger(NOStream.class.getName())
                        .log(Level.SEVERE, null, ex);
            }
        }
        buf = null;
        channel = null;
        return numWritten;
    }

    public int getNumWritten() {
        return numWritten;
    }

    public int getNumWriting() {
        return numWriting;
    }

    /**
     * Flushes until at least one byte is free; false means a flush could not make room, and the
     * value is then not buffered.
     */
    public boolean put(byte val) throws IOException {

        while (buf.remaining() < 1) {
            if (!save()) {
                return false;
            }
        }
        buf.put(val);
        numWriting++;
        return true;
    }

    public boolean putShort(short val) throws IOException {

        while (buf.remaining() < 2) {
            if (!save()) {
                return false;
            }
        }
        // Big-endian, the order NIStream.getShort reads back.
        buf.putShort(val);
        numWriting += 2;
        return true;
    }

    public boolean putInt(int val) throws IOException {

        while (buf.remaining() < 4) {
            if (!save()) {
                return false;
            }
        }
        buf.putInt(val);
        numWriting += 4;
        return true;
    }

    public boolean putFloat(float val) throws IOException {

        while (buf.remaining() < 4) {
            if (!save()) {
                return false;
            }
        }
        buf.putFloat(val);
        numWriting += 4;
        return true;
    }

    public boolean putLong(long val) throws IOException {

        while (buf.remaining() < 8) {
            if (!save()) {
                return false;
            }
        }
        buf.putLong(val);
        numWriting += 8;
        return true;
    }

    public boolean putDouble(double val) throws IOException {

        while (buf.remaining() < 8) {
            if (!save()) {
                return false;
            }
        }
        buf.putDouble(val);
        numWriting += 8;
        return true;
    }

    public boolean putBytes(byte[] buf) throws IOException {
        return putBytes(buf, 0, buf.length);
    }

    /**
     * Copies b[off..off+len) in chunks sized to the free space, flushing when full. Returns false
     * if a flush fails partway, leaving the earlier chunks buffered; the bounds rules match
     * NIStream.getBytes.
     */
    public boolean putBytes(byte[] b, int off, int len) throws IOException {

        int lenght;
        int writtenBytes;
        int tmpOff;
        int tmpLen;

        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return true;
        }

        writtenBytes = 0;
        tmpOff = off;
        tmpLen = len;

        while (writtenBytes < len) {

            if (!this.buf.hasRemaining()) {
                if (!save()) {
                    return false;
                }
            }
            lenght = this.buf.remaining();
            if (lenght > tmpLen) {
                lenght = tmpLen;
            }
            this.buf.put(b, tmpOff, lenght);
            numWriting += lenght;
            writtenBytes += lenght;
            tmpOff += lenght;
            tmpLen -= lenght;
        }

        return true;
    }

    public void write(int b) throws IOException {
        if (!put((byte) b)) {
            throw new NIOException();
        }
    }

    public void write(byte[] b) throws IOException {
        if (!putBytes(b)) {
            throw new NIOException();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (!putBytes(b, off, len)) {
            throw new NIOException();
        }
    }

    public void writeBoolean(boolean v) throws IOException {
        // True is stored as 0xff; NIStream.readBoolean accepts any non-zero byte.
        write((v) ? 0xff : 0x00);
    }

    public void writeByte(int v) throws IOException {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        if (!putShort((short) v)) {
            throw new NIOException();
        }
    }

    public void writeChar(int v) throws IOException {
        // High byte first, the order NIStream.readChar assembles.
        write((v >>> 8) & 0xff);
        write((v >>> 0) & 0xff);
    }

    public void writeInt(int v) throws IOException {
        if (!putInt(v)) {
            throw new NIOException();
        }
    }

    public void writeLong(long v) throws IOException {
        if (!putLong(v)) {
            throw new NIOException();
        }
    }

    public void writeFloat(float v) throws IOException {
        if (!putFloat(v)) {
            throw new NIOException();
        }
    }

    public void writeDouble(double v) throws IOException {
        if (!putDouble(v)) {
            throw new NIOException();
        }
    }

    public void writeBytes(String s) throws IOException {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            // write keeps only the low eight bits of each char, so 'é' (0xE9) survives but chars
            // above 0xFF lose their high byte.
            write(s.charAt(i));
        }
    }

    public void writeChars(String s) throws IOException {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            writeChar(s.charAt(i));
        }
    }

    /**
     * Encodes str as modified UTF-8 behind a two-byte big-endian byte count, the form
     * NIStream.readUTF reads. The first pass measures the encoded size, so strings over 65535
     * encoded bytes are rejected before anything is buffered.
     */
    public void writeUTF(String str) throws IOException {

        int strlen = str.length();
        int utflen = 0;
        int count = 0;

        /* use charAt instead of copying String to char array */
        for (int i = 0; i < strlen; i++) {
            int c = str.charAt(i);
            // Char 0 falls outside 1..0x7F and so takes the two-byte form 0xC0 0x80, keeping the
            // output free of zero bytes.
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }

        if (utflen > 65535) {
            throw new UTFDataFormatException(
                    "encoded string too long: " + utflen + " bytes");
        }

        byte[] bytearr = new byte[utflen + 2];
        bytearr[count++] = (byte) ((utflen >>> 8) & 0xFF);
        bytearr[count++] = (byte) ((utflen >>> 0) & 0xFF);

        int i = 0;
        // Leading ASCII chars are copied directly until the first char needing more than one byte.
        for (i = 0; i < strlen; i++) {
            int c = str.charAt(i);
            if (!((c >= 0x0001) && (c <= 0x007F))) {
                break;
            }
            bytearr[count++] = (byte) c;
        }

        for (; i < strlen; i++) {
            int c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {//1 byte coding
                bytearr[count++] = (byte) c;
            } else if (c > 0x07FF) {//3 byte coding
                bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                bytearr[count++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                bytearr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            } else {//2 byte coding
                // Example: 'é' (0xE9) becomes 0xC3 0xA9, so "é" is written as 0x00 0x02 0xC3 0xA9.
                bytearr[count++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                bytearr[count++] = (byte) (0x80 | ((c >> 0) & 0x3F));
            }
        }

        write(bytearr, 0, utflen + 2);
    }
}

/*
 * Reads big-endian primitives, arrays, text lines and modified UTF-8 strings from a FileChannel
 * through a 1024-byte direct buffer, using positional reads so the channel's own position is never
 * moved. The buffer holds one contiguous frame of the file: position is the file offset just past
 * that frame, and the logical read offset is position minus the unread bytes. load either refills
 * the frame from position or carries the unread tail forward before topping it up, and every typed
 * getter calls it when too few bytes remain. setPosition moves inside the current frame without
 * I/O and otherwise reloads from the new offset.
 */
package so.kernel.core.db.fs.io.nio;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class NIStream implements DataInput {

    /**
     * Capacity of the direct read buffer, and so the most bytes one frame can hold.
     */
    public final static int BUF_SIZE = 1024;
    private final FileChannel channel;
    private final ByteBuffer buf = ByteBuffer.allocateDirect(BUF_SIZE);
    /**
     * File offset just past the last byte loaded into buf, not the caller's read offset.
     */
    private long position = 0;

    public NIStream(FileChannel channel) {
        this.channel = channel;
        // A limit of 0 marks an empty frame, which getFramePos, getPosition and setPosition check
        // before trusting the buffer contents.
        buf.limit(0);
    }

    public NIStream(FileChannel channel, int pos) throws IOException {
        this(channel);
        // pos is an int here, so offsets beyond Integer.MAX_VALUE need the setPosition(long) call
        // instead.
        setPosition(pos);
    }

    /**
     * Fills buf from the file at offset position and leaves it flipped for reading; returns false
     * when the channel reports end of file. With reset, or when nothing is unread, the old frame
     * is dropped; otherwise the unread tail is moved to the front so a value split across two
     * frames stays contiguous.
     */
    private boolean load(boolean reset) throws IOException {

        long dp = 0;

        if (reset || !buf.hasRemaining()) { // refill all buffer
            buf.clear();
        } else { // get not read byte to save
            // Unread bytes are counted so that only the newly read bytes advance position below.
            dp = buf.remaining();
            buf.compact();
        }

        // The positional read starts at the byte right after the carried tail, because position
        // already points past the old frame.
        if (channel.read(buf, position) == -1) {// end of file
            return false;
        }
        buf.flip();//set limit and position

        // Example: 3 unread bytes are compacted to the front and 1021 are read, so remaining is
        // 1024 and position grows by 1024 - 3 = 1021.
        position += (buf.remaining() - dp);

        return true;
    }

    public long length() throws IOException { return channel.size();}

    public void free() { buf.limit(0);}

    /**
     * Returns the file offset of buf[0], or -1 when nothing is buffered.
     */
    public long getFramePos() throws IOException {
        if (buf.limit() == 0) {
            return -1;
        }
        // position is the file offset just past the bytes held in buf.
        return (position - buf.limit());
    }

    public int getFrameLen() { return buf.limit();}

    /**
     * Seeks to an absolute file offset. When pos lies in the frame [position - limit, position),
     * only the buffer position moves; otherwise the frame is reloaded starting at pos.
     */
    public void setPosition(long pos) throws IOException {
        long cpos = position; //Current position

        if (buf.limit() > 0 && ((cpos - buf.limit()) <= pos
                && pos < cpos)) {
            // Example: position 2048 and limit 1024 give a frame for offsets 1024..2047, so pos
            // 1500 sets the buffer position to 476.
            buf.position((int) (pos - (cpos - buf.limit())));
        } else {
            position = pos;
            buf.clear();//need to clear
            load(true);
        }
    }

    /**
     * Logical offset of the next byte a getter would return: the frame end minus the unread bytes,
     * or position itself when nothing is buffered.
     */
    public long getPosition() throws IOException {
        if (buf.limit() == 0) {
            return position;
        }
        return position - buf.remaining();
    }

    /**
     * Each single-value getter tops up the frame with load(false) when fewer bytes remain than the
     * value needs, and throws EOFException when the file has no more bytes to add.
     */
    public byte get() throws IOException {

        if (buf.remaining() < 1) {
            if (!load(false)) {
                throw new EOFException();
            }
        }

        return buf.get();
    }

    public short getShort() throws IOException {

        if (buf.remaining() < 2) {
            if (!load(false)) {
                throw new EOFException();
            }
        }
        // ByteBuffer's default big-endian order matches what NOStream.putShort writes.
        return buf.getShort();
    }

    public int getInt() throws IOException {

        if (buf.remaining() < 4) {
            if (!load(false)) {
                throw new EOFException();
            }
        }
        return buf.getInt();
    }

    public float getFloat() throws IOException {

        if (buf.remaining() < 4) {
            if (!load(false)) {
                throw new EOFException();
            }
        }

        return buf.getFloat();
    }

    public long getLong() throws IOException {

        if (buf.remaining() < 8) {
            if (!load(false)) {
                throw new EOFException();
            }
        }
        return buf.getLong();
    }

    public double getDouble() throws IOException {

        if (buf.remaining() < 8) {
            if (!load(false)) {
                throw new EOFException();
            }
        }

        return buf.getDouble();
    }

    public int getBytes(byte[] buf) throws IOException {
        return getBytes(buf, 0, buf.length);
    }

    /**
     * Copies up to len bytes into b[off..off+len), draining the frame in chunks and reloading
     * between them. Returns the count copied, which falls short only at end of file, or -1 if end
     * of file comes before any byte; len 0 returns 0 without touching the file.
     */
    public int getBytes(byte[] b, int off, int len) throws IOException {

        int lenght;
        int readBytes;
        int tmpOff;
        int tmpLen;

        // The off + len < 0 test catches int overflow of the sum.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        readBytes = 0;
        tmpOff = off;
        tmpLen = len;

        while (readBytes < len) {

            if (!this.buf.hasRemaining()) {
                if (!load(false)) {
                    return (readBytes > 0) ? readBytes : -1;
                }
            }
            lenght = this.buf.remaining();

            // Example: 1000 bytes remaining and tmpLen 300 copies 300 and ends the loop.
            if (lenght > tmpLen) {
                lenght = tmpLen;
            }

            this.buf.get(b, tmpOff, lenght);
            readBytes += lenght;
            tmpOff += lenght;
            tmpLen -= lenght;
        }

        return readBytes;
    }

    public int getChars(char[] buf) throws IOException {
        return getChars(buf, 0, buf.length);
    }

    /**
     * Reads whole two-byte chars; the inner loop stops when fewer than 2 bytes remain, and the
     * next outer pass calls load(false), which keeps a leftover single byte at the front so a char
     * split across frames is joined. Returns the count, or -1 like getBytes.
     */
    public int getChars(char[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int readChars = 0;

        while (readChars < len) {
            if (buf.remaining() < 2) {
                if (!load(false)) {
                    return (readChars > 0) ? readChars : -1;
                }
            }

            int lenght = buf.remaining();
            while (lenght > 1 && readChars < len) {
                b[off + readChars] = buf.getChar();
                lenght -= 2;
                readChars++;
            }
        }
        return readChars;
    }

    public int getShorts(short[] buf) throws IOException {
        return getShorts(buf, 0, buf.length);
    }

    public int getShorts(short[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int readShorts = 0;

        while (readShorts < len) {
            if (buf.remaining() < 2) {
                if (!load(false)) {
                    return (readShorts > 0) ? readShorts : -1;
                }
            }

            int lenght = buf.remaining();
            while (lenght > 1 && readShorts < len) {
                b[off + readShorts] = buf.getShort();
                lenght -= 2;
                readShorts++;
            }
        }
        return readShorts;
    }

    public int getInts(int[] buf) throws IOException {
        return getInts(buf, 0, buf.length);
    }

    public int getInts(int[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int readInts = 0;

        while (readInts < len) {
            if (buf.remaining() < 4) {
                if (!load(false)) {
                    return (readInts > 0) ? readInts : -1;
                }
            }

            int lenght = buf.remaining();
            // Same scheme as getChars with four-byte elements; lenght tracks the bytes still left
            // in this frame.
            while (lenght > 3 && readInts < len) {
                b[off + readInts] = buf.getInt();
                lenght -= 4;
                readInts++;
            }
        }
        return readInts;
    }

    public int getLongs(long[] buf) throws IOException {
        return getLongs(buf, 0, buf.length);
    }

    public int getLongs(long[] b, int off, int len) throws IOException {

        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
                || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        int readLongs = 0;

        while (readLongs < len) {
            if (buf.remaining() < 8) {
                if (!load(false)) {
                    return (readLongs > 0) ? readLongs : -1;
                }
            }

            int lenght = buf.remaining();
            while (lenght > 7 && readLongs < len) {
                b[off + readLongs] = buf.getLong();
                lenght -= 8;
                readLongs++;
            }
        }
        return readLongs;
    }

    /**
     * getBytes returns -1 or a short count at end of file, and either differs from b.length, so
     * both become EOFException.
     */
    public void readFully(byte[] b) throws IOException {

        int bytes = getBytes(b);
        if (bytes != b.length) {
            throw new EOFException();
        }
    }

    public void readFully(byte[] b, int off, int len) throws IOException {

        int bytes = getBytes(b, off, len);
        if (bytes != len) {
            throw new EOFException();
        }
    }

    /**
     * Moves forward n bytes from the logical read offset, clamped to the file size; returns n when
     * the target lies inside the file, else the bytes actually left. Example: size 100, offset 90
     * and n 20 return 10 and move to offset 100.
     */
    public int skipBytes(int n) throws IOException {

        // Measured from the buffered read offset, so the skip is relative to that value.
        long position = getPosition();
        long np = position + n;//new position

        if (np < channel.size()) {
            setPosition(np);
            return n;
        }

        long delta = channel.size() - position;

        setPosition(channel.size());
        return (int) delta;
    }

    /**
     * Any non-zero byte reads as true, which matches NOStream.writeBoolean storing 0xff.
     */
    public boolean readBoolean() throws IOException {
        return (get() != 0);
    }

    public byte readByte() throws IOException {
        return get();
    }

    public int readUnsignedByte() throws IOException {
        // Masking turns the signed byte into 0..255, so byte -1 becomes 255.
        return (get() & 0xff);
    }

    public short readShort() throws IOException {
        return getShort();
    }

    public int readUnsignedShort() throws IOException {
        return (getShort() & 0xffff);
    }

    /**
     * Assembles a char from two bytes, high byte first; 0x00 then 0x41 gives 'A'.
     */
    public char readChar() throws IOException {

        int ch1 = (get() & 0xff);
        int ch2 = (get() & 0xff);

        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        return (char) ((ch1 << 8) + (ch2 << 0));
    }

    public int readInt() throws IOException {
        return getInt();
    }

    public long readLong() throws IOException {
        return getLong();
    }

    public float readFloat() throws IOException {
        return getFloat();
    }

    public double readDouble() throws IOException {
        return getDouble();
    }

    /**
     * Reads bytes up to '\n', '\r' or "\r\n" and returns them as chars, each byte becoming the
     * char of the same value 0..255. Returns null only at end of file with nothing read; a last
     * line without a terminator is still returned.
     */
    public String readLine() throws IOException {

        int c, c2;
        int offset = 0;

        char[] buf = new char[128];
        int room = buf.length;

        reading:
        while (true) {
            // readLineByte returns 0..255, or -1 at end of file.
            switch (c = this.readLineByte()) {

                case -1:// end of stream
                case '\n':// end of line
                    break reading;

                case '\r': {
                    // cariage return
                    c2 = this.readLineByte();
                    if ((c2 != '\n') && (c2 != -1)) {
                        // A lone '\r' followed by another byte steps back one, so that byte starts
                        // the next line.
                        setPosition(getPosition() - 1);
                    }
                    break reading;
                }

                default: {
                    // other character reading
                    if (--room < 0) {
                        // increase char[]
                        char[] tmp = new char[offset + 128];
                        room = tmp.length - offset - 1;
                        System.arraycopy(buf, 0, tmp, 0, offset);
                        buf = tmp;
                    }
                    buf[offset++] = (char) c;
                    break;
                }
            }
        }

        // end of stream without characters
        if ((c == -1) && (offset == 0)) {
            return null;
        }
        return String.copyValueOf(buf, 0, offset);
    }

    /**
     * Turns the EOFException from readUnsignedByte into -1 so readLine can treat end of file as a
     * line terminator.
     */
    private int readLineByte() throws IOException {
        try {
            return this.readUnsignedByte();
        } catch (EOFException e) {
            return -1;
        }
    }

    /**
     * DataInputStream.readUTF reads a two-byte big-endian length and then that many bytes of
     * modified UTF-8, through this stream's readUnsignedShort and readFully.
     */
    public String readUTF() throws IOException {
        return DataInputStream.readUTF(this);
    }
}

/*
 * Writes and reads byte blocks as a four-byte length followed by the bytes, the layout readBytes
 * expects from writeBytes.
 */
package so.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Length-prefixed byte blocks: an int length, then the bytes. */
public final class IOUtil {

    private IOUtil() {
    }

    public static void writeBytes(DataOutput out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    public static byte[] readBytes(DataInput in) throws IOException {
        int len = in.readInt();
        // A negative length is rejected before array creation; readFully throws EOFException when
        // the stream ends early.
        if (len < 0) {
            throw new IOException("Illegal length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}

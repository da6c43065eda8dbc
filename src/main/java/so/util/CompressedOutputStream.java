package so.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses what is written to it in GZIP format (readable with GZIPInputStream). flush()
 * pushes all data written so far through the compressor to the underlying stream.
 */
public class CompressedOutputStream extends GZIPOutputStream {

    public CompressedOutputStream(OutputStream out) throws IOException {
        // true turns on syncFlush, so flush() emits pending data with SYNC_FLUSH instead of
        // keeping it in the deflater.
        super(out, true);
    }
}

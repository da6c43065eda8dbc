package so.kernel.core.search;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import so.util.CompressedOutputStream;

/**
 * Writes search results as objects into a compressed stream.
 */
public class SearchResultOutputStream extends OutputStream {
	private final static int BUF_SIZE = 4096;
	private final ObjectOutputStream out;

	/**
	 * Create a new SearchResultOutputStream on top of another OutputStream.
	 * @param out the output stream that will be used.
	 */
	public SearchResultOutputStream(OutputStream out) throws IOException {
		// Objects are written through a 4096-byte buffer and then compressed; the
		// ObjectOutputStream writes its header at construction, so the stream can fail here.
		this.out = new ObjectOutputStream(new BufferedOutputStream(
				new CompressedOutputStream(out), BUF_SIZE));
	} // of the constructor

	/**
	 * Write a result item in.
	 * @param item the result item that you want to write in.
	 */
	public void write(ResultItem item) throws IOException {
		// Every write locks this stream so objects and raw bytes from different threads are not
		// interleaved.
		synchronized (this) {
			out.writeObject(item);
		}
	} // of writing

	/**
	 * Write an integer in, high byte first.
	 * @param i the integer that will be written.
	 */
	public void writeInt(int i) throws IOException {
		synchronized (this) {
			// Big-endian order: 0x01020304 is written as the bytes 01, 02, 03, 04.
			out.write((i >>> 24) & 0xFF);
			out.write((i >>> 16) & 0xFF);
			out.write((i >>> 8) & 0xFF);
			out.write((i >>> 0) & 0xFF);
		}
	} // writeInt

	/**
	 * Writes the specified byte to this output stream. The general contract for
	 * write is that one byte is written to the output stream. The byte to be
	 * written is the eight low-order bits of the argument. The 24
	 * high-order bits of the argument are ignored.
	 * @param value
	 *            the byte.
	 * @exception IOException
	 *                if an I/O error occurred. In particular, an
	 *                IOException may be thrown if the output stream has been
	 *                closed.
	 */
	public void write(int value) throws IOException {
		synchronized (this) {
			out.write(value);
		}
	} // write

	/**
	 * Writes <code>data.length</code> bytes from the specified byte array to
	 * this output stream. The general contract for <code>write(b)</code> is
	 * that it should have exactly the same effect as the call
	 * <code>write(b, 0, b.length)</code>
	 * @param data
	 *            the data.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] data) throws IOException {
		synchronized (this) {
			out.write(data);
		}
	} // write

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this output stream. The general contract for
	 * <code>write(b, off, len)</code> is that some of the bytes in the
	 * array <code>b</code> are written to the output stream in order; element
	 * <code>b[off]</code> is the first byte written and
	 * <code>b[off+len-1]</code> is the last byte written by this operation.
	 * @param data
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 * @exception IOException
	 *                if an I/O error occurs. In particular, an IOException is
	 *                thrown if the output stream is closed.
	 */
	public void write(byte[] data, int off, int len) throws IOException {
		synchronized (this) {
			out.write(data, off, len);
		}
	} // write

	/**
	 * Flushes this output stream and forces any buffered output bytes to be
	 * written out. The general contract of <code>flush</code> is that calling
	 * it is an indication that, if any bytes previously written have been
	 * buffered by the implementation of the output stream, such bytes should
	 * immediately be written to their intended destination.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void flush() throws IOException {
		synchronized (this) {
			// Flushing reaches through the buffer and compressor to the underlying stream.
			out.flush();
		}
	} // flush

	/**
	 * Closes this output stream and releases any system resources associated
	 * with the stream.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void close() throws IOException {
		synchronized (this) {
			out.close();
		}
	} // close
}

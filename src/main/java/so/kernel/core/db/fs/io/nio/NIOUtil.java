package so.kernel.core.db.fs.io.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * <p>
 * Class with NIO static mthods inside.
 * </p>
 */
public final class NIOUtil {
	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	private NIOUtil() {
		super();
	}

	/**
	 * <p>
	 * Makes room for <code>byteInsert</code> bytes at <code>pos</code>,
	 * shifting the content of the <code>channel</code> from <code>pos</code>
	 * to its end forward.
	 * </p>
	 * 
	 * @param channel
	 *            the channel to expand.
	 * @param pos
	 *            the start position.
	 * @param byteInsert
	 *            the number of bytes to insert.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static void insert(FileChannel channel, long pos, int byteInsert)
			throws IOException {
		long size = channel.size();
		//
		// If pos=size than do nothing.
		if (pos == size) {
			// Inserting at the end of the file needs no shift, so the file is not grown here.
			return;
		}
		// Starting block and block for the file.
		long stop = pos;
		// The copy buffer holds at most 1024 bytes, or the whole tail when it is shorter.
		int maxbuf = (int) (size - stop < 1024 ? size - stop : 1024);
		ByteBuffer buf = ByteBuffer.allocateDirect(maxbuf);

		// Start and stop positions
		long spos = size - maxbuf;
		// Start position
		if (maxbuf == 1024 && (size - stop) % 1024 != 0) {
			// The first block copied is the partial one at the end, for example a tail of 2500
			// bytes copies 452 bytes first, then full 1024-byte blocks.
			spos = size - (size - stop) % 1024;
		}
		long dpos = spos + byteInsert;
		// Process.
		while (spos >= stop) {
			// Source position.
			channel.position(spos);
			buf.clear();
			// Read the block.
			int numRead = channel.read(buf);
			// The destination position.
			channel.position(dpos);
			buf.flip();
			// Write the block.
			while (numRead > 0) {
				int numWrite = channel.write(buf);
				numRead -= numWrite;
			}
			spos -= maxbuf;
			dpos -= maxbuf;
		}
	}
}

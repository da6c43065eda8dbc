package so.kernel.core.db.fs.io.nio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import so.kernel.core.db.fs.io.AbstractIOAccessor;
import so.util.DebugOutput;

/**
 * <p>
 * The base class of the NIO implementation of the {@link IOAccessor}.
 * </p>
 */
public abstract class AbstractNIOAccessor extends AbstractIOAccessor {
	/** The file channel. */
	private FileChannel channel;

	/** The table file. */
	protected final File file;

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 * 
	 * @param file
	 *            the file to access.
	 */
	protected AbstractNIOAccessor(File file) {
		super();
		this.file = file;
	}

	/**
	 * <p>
	 * Returns the file channel.
	 * </p>
	 * 
	 * @return the file channel.
	 */
	protected FileChannel getChannel() {
		return channel;
	}

	/** The RAF used to access the channel with <code>rw</code> options. */
	private RandomAccessFile raf;

	/** {@inheritDoc} */
	protected boolean isOpenImpl() throws IOException {
		// A channel closed underneath this accessor also counts as closed, not just a missing one.
		return channel != null && channel.isOpen();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @exception IOException
	 *                if the random access file cannot be opened.
	 */
	protected void openImpl() throws IOException {
		// The file is opened read-write, and it is created if absent, so opening never fails only
		// because the file does not exist yet.
		raf = new RandomAccessFile(file, "rw");
		channel = raf.getChannel();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @exception IOException
	 *                if the random access file cannot be closed.
	 */
	protected void closeImpl() throws IOException {
		if (channel != null) {
			// Closing the RandomAccessFile also closes its channel; both references are cleared so
			// isOpenImpl reports the accessor as closed.
			raf.close();
			raf = null;
			channel = null;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws IOException
	 *             if the operation raise an I/O error.
	 */
	public void remove() throws IOException {
		// The file is closed first so the delete is not blocked by its own open handle.
		if (isOpenImpl()) {
			closeImpl();
		}
		if (!file.delete()) {
			// A failed delete is only logged when the file still exists; a missing file is treated
			// as already removed.
			if (file.exists()) {
				DebugOutput.error("Cannot delete: " + file);
			}
		}
	}
}

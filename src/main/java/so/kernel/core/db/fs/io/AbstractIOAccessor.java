package so.kernel.core.db.fs.io;

import java.io.IOException;

/**
 * <p>
 * The base class of the {@link IOAccessor} implementation.
 * </p>
 */
public abstract class AbstractIOAccessor implements IOAccessor {
	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	protected AbstractIOAccessor() {
		super();
	}

	/** Implements the {@link IOAccessor#isOpen} method. */
	protected abstract boolean isOpenImpl() throws IOException;
	/** Implements the {@link IOAccessor#open} method. */
	protected abstract void openImpl() throws IOException;
	/** Implements the {@link IOAccessor#close} method. */
	protected abstract void closeImpl() throws IOException;

	/**
	 * <p>
	 * Checks if this accessor is open, otherwise throws
	 * a relative exception.
	 * </p>
	 * 
	 * @throws IOException
	 *             if the accessor is closed.
	 */
	protected final void checkOpen() throws IOException {
		// Called by subclasses before each read or write, so a closed accessor fails with an
		// IOException.
		if (!isOpen()) {
			throw new IOException("The IOAccessor has been closed.");
		}
	}

	/** {@inheritDoc} */
	public final boolean isOpen() throws IOException {
		synchronized (this) {
			return isOpenImpl();
		}
	}

	/** {@inheritDoc} */
	public final void open() throws IOException {
		synchronized (this) {
			// A second open on an already open accessor returns here without calling openImpl
			// again.
			if (isOpen()) {
				return;
			}
			openImpl();
		}
	}

	/** {@inheritDoc} */
	public final void close() throws IOException {
		synchronized (this) {
			// closeImpl runs even when the accessor is already closed, so each implementation must
			// tolerate a repeated close.
			closeImpl();
		}
	}
}

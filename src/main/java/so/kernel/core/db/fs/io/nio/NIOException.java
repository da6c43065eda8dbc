package so.kernel.core.db.fs.io.nio;

import java.io.IOException;

/**
 * <p>
 * Exception relative to NIO.
 * </p>
 */
public class NIOException extends IOException {
	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	public NIOException() {
	}

	/**
	 * <p>
	 * Constructor.
	 * </p>
	 * 
	 * @param msg
	 *            the exception message.
	 */
	public NIOException(String msg) {
		// NIOException is an IOException, so callers that catch IOException also catch it.
		super(msg);
	}
}

package so.kernel.core.db.fs.io;

import java.io.IOException;

/**
 * <p>
 * Basic interface for all IOAccessor classes.
 * </p>
 */
public interface IOAccessor {
	/**
	 * <p>
	 * Returns <code>true</code> if this file is open
	 * </p>
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	boolean isOpen() throws IOException;

	/**
	 * <p>
	 * Opens this file.
	 * </p>
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void open() throws IOException;

	/**
	 * <p>
	 * Closes this file.
	 * </p>
	 * 
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	void close() throws IOException;

	/**
	 * <p>
	 * Remove this accessor.
	 * </p>
	 * 
	 * @throws IOException
	 *             if the operation raise an I/O error.
	 */
	void remove() throws IOException;
}

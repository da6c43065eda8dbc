package so.kernel.core.db.fs.io;

import java.io.IOException;

import so.kernel.core.db.fs.FSTable;

/**
 * <p>
 * This class contains all informations of the table.
 * </p>
 */
public interface TableInfoAccessor extends IOAccessor {
	/**
	 * <p>
	 * Stores the table informations.
	 * </p>
	 * 
	 * @param info
	 *            the informations to store.
	 */
	void saveInfo(FSTable.TableInfo info) throws IOException;

	/**
	 * <p>
	 * Loads the table informations.
	 * </p>
	 * 
	 * @param info
	 *            the informations to load.
	 */
	void loadInfo(FSTable.TableInfo info) throws IOException;
}

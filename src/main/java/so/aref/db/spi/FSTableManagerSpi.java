package so.aref.db.spi;

import so.aref.TableDef;

/**
 * Registry of the stored tables by name.
 */
public interface FSTableManagerSpi {
	FSTableSpi create(String tableName, TableDef tableDef);
	FSTableSpi get(String tableName);
	/**
	 * Takes the table object, not its name.
	 */
	void remove(FSTableSpi table);
}

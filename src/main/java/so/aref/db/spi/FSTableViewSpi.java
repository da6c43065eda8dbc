package so.aref.db.spi;

import so.aref.TableDef;

/**
 * View of a stored table; changes are made between startTransaction and commitTransaction.
 */
public interface FSTableViewSpi {
	boolean startTransaction();
	boolean commitTransaction();
	/**
	 * Drops the changes made since startTransaction.
	 */
	void rollbackTransaction();
	TableDef getTableDef();
}

package so.aref.db.spi;

import java.io.IOException;
import java.util.Date;

import so.aref.TableDef;

/**
 * One stored table: its definition, the server's timestamp and hash of it, and its view (data
 * rows, or snapshots for a historized table).
 */
public interface FSTableSpi {
	String getId();
	boolean nativeSearch();
	boolean isHistorized();
	TableDef getTableDef();
	Date getTimestamp();
	byte[] getHash();
	/**
	 * Holds data rows, or snapshots when the table is historized.
	 */
	FSTableViewSpi getTableView();
	void setTableDef(Date timestamp, TableDef tableDef);
	/**
	 * Writes the historized flag, the definition, the timestamp and the hash together.
	 */
	void writeTableInfo(boolean historized, TableDef tableDef, Date timestamp, byte[] hash);
	void block();
	void unblock();
	boolean isOpen();
	void open() throws IOException;
	void close() throws IOException;
}

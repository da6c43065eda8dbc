/*
 * Table-info accessor for a transactional table. Saving and loading table info throw
 * UnsupportedOperationException, isOpen always returns true, and open, close and remove do
 * nothing.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;

import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;

public class TransactionArefTableInfoAccessor implements ArefTableInfoAccessor {
	/**
	 * Holds the table passed at construction.
	 */
	private final TransactionFSTable table;
	
	public TransactionArefTableInfoAccessor(TransactionFSTable table) {
		this.table = table;
	}

	@Override
	public void saveInfo(TableInfo info) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void loadInfo(TableInfo info) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isOpen() throws IOException {
		return true;
	}

	@Override
	public void open() throws IOException {

	}

	@Override
	public void close() throws IOException {

	}

	@Override
	public void remove() throws IOException {

	}

}

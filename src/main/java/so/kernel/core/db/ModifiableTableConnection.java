/*
 * Write access to a table, returned by TableConnection.lockTable: rows are deleted, inserted or
 * updated singly or in batches, addressed by sorted index, and the changes are then finished with
 * commit or rollback.
 */
package so.kernel.core.db;

import java.io.IOException;

public interface ModifiableTableConnection extends TableConnection {

    public void deleteRow(int sortedIndex) throws IOException;

    public void insertRow(Object[] newrow) throws IOException;

    public void updateRow(int sortedIndex, Object[] newrow) throws IOException;

    public void updateRow(int sortedIndex, int column, Object oldval) throws IOException;

    public void deleteRows(int offset, int limit) throws IOException;

    public void deleteRows(int[] indexes) throws IOException;

    public void insertRows(Object[][] newrows) throws IOException;

    public void updateRows(int[] indexes, Object[][] newrows) throws IOException;

    public void updateRows(int[] indexes, int column, Object[] newrows) throws IOException;

    public void commit() throws IOException;

    public void rollback() throws IOException;
}

/*
 * Write view over a sort-column connection that only appends single rows and flushes them.
 * insertRow copies the values into a new MemRow, replacing java.sql Timestamp, Time and Date
 * values with plain java.util.Date, and hands the row to the file table; commit then calls forse
 * on that file table. Locking, deletes, updates, batch inserts and rollback throw instead of
 * running.
 */
package so.kernel.core.db.mem;

import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import so.kernel.core.db.ModifiableTableConnection;
import so.kernel.core.db.Row;
import so.kernel.core.db.fs.FSTable;

public class MemModifiableTableConnection extends MemTableConnection implements ModifiableTableConnection {
    
    private boolean closed = false;
    
    /**
     * Builds a separate connection on the same table and sort column, so it does not share the
     * given connection's page cache.
     */
    MemModifiableTableConnection(MemTableConnection con) {
        super((AbstractMemTable)con.getTable(), con.getIndexField());
    }
    
    private void checkOpen() throws IOException {
        if (closed) {
            throw new IOException("The connection has been closed!");
        }
    }
    
    @Override
    public ModifiableTableConnection lockTable() throws IOException {
        throw new IOException("Unsupported Operation.");
    }
    
    @Override
    public void deleteRow(int rIndex) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void insertRow(Object[] value) throws IOException {
        checkOpen();
        
        AbstractMemTable table = (AbstractMemTable) getTable();
        FSTable fsTable = table.getFSTable();
        
        int columnCount = getColumnCount();
        Row row = new MemRow(columnCount);
        
        // Reads value[0] to value[columnCount-1], so a shorter array throws
        // ArrayIndexOutOfBoundsException and extra entries are ignored.
        for(int i = 0; i < columnCount; i++)    {
            // The caller's array is changed in place, each java.sql date-time value becoming a
            // java.util.Date with the same millisecond time; a Timestamp at 1000 ms becomes new
            // Date(1000) and loses its nanosecond part.
            if(value[i] instanceof Timestamp)   {
                value[i] = new Date(((Timestamp)value[i]).getTime());
            }
            else if(value[i] instanceof java.sql.Time)   {
                value[i] = new Date(((Time)value[i]).getTime());
            }
            else if(value[i] instanceof java.sql.Date)   {
                value[i] = new Date(((java.sql.Date)value[i]).getTime());
            }
            row.set(i, value[i]);
        }
        
        // The row goes straight to the file table; no page of this connection is updated here.
        fsTable.insertRow(row);
    }
    
    @Override
    public void updateRow(int rIndex, Object[] value) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void updateRow(int rIndex, int column, Object value)
            throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void deleteRows(int startRow, int endRow) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void deleteRows(int[] rows) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insertRows(Object[][] values) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void updateRows(int[] rows, Object[][] values) throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void updateRows(int[] rows, int column, Object[] values)
            throws IOException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void commit() throws IOException {
        AbstractMemTable table = (AbstractMemTable) getTable();
        // Only the file table is flushed; no page or row of this connection is touched.
        FSTable fsTable = table.getFSTable();
        fsTable.forse();
    }
    
    @Override
    public void rollback() throws IOException {
        throw new UnsupportedOperationException();
    }
}
